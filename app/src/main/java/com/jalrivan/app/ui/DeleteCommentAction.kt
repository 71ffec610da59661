/*
 * Builds a click callback that only marks this comment as pending deletion in shared state.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState

import com.jalrivan.app.db.ChannelCommentEntity

fun deleteCommentAction(comment: ChannelCommentEntity, deleteComment: MutableState<ChannelCommentEntity?>): () -> Unit = {
    deleteComment.value = comment
}
