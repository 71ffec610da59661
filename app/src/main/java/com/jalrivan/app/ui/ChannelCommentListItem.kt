/*
 * Renders the comment at one list index, derives its edit permission and passes callbacks that
 * only store the chosen comment in caller-held state.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jalrivan.app.db.ChannelCommentEntity

@Composable
fun ChannelCommentListItem(
    items: List<ChannelCommentEntity>, index: Int,
    myPubKey: MutableState<String>, myRole: MutableState<String>, authorNames: MutableState<Map<String, String>>,
    editComment: MutableState<ChannelCommentEntity?>, editCommentText: MutableState<String>, deleteComment: MutableState<ChannelCommentEntity?>
) {
    val comment = items[index]
    // Authors may edit their own comments, and the roles "CREATOR" and "ADMIN" may edit any
    // comment.
    val canEdit = myPubKey.value == comment.authorPubKey || myRole.value == "CREATOR" || myRole.value == "ADMIN"
    // Keyed on the comment, so both callbacks are rebuilt only when a different comment appears at
    // this index.
    val onEditLambda = remember(comment) { editCommentAction(comment, editComment, editCommentText) }
    val onDeleteLambda = remember(comment) { deleteCommentAction(comment, deleteComment) }
    CommentItem(comment, canEdit, nameFor(authorNames.value, comment.authorPubKey), onEditLambda, onDeleteLambda)
}
