/*
 * Builds a click callback that marks the comment as being edited and fills the edit field with its
 * current text.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState

import com.jalrivan.app.db.ChannelCommentEntity

fun editCommentAction(comment: ChannelCommentEntity, editComment: MutableState<ChannelCommentEntity?>, editCommentText: MutableState<String>): () -> Unit = {
    editComment.value = comment
    editCommentText.value = comment.text
}
