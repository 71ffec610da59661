/*
 * Connects one channel post to the PostItem composable by turning shared state holders into
 * callbacks. Edit and delete taps only store the post in editTarget and editText, or in
 * deleteTarget, so the screen that owns those states does the work.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.ChannelPostEntity

class PostItemContent(
    private val post: ChannelPostEntity,
    private val canEditOrDelete: Boolean,
    private val myRole: String,
    private val commentsEnabled: Boolean,
    private val onOpenPost: (String) -> Unit,
    private val container: AppContainer,
    private val channelId: String,
    private val editTarget: MutableState<ChannelPostEntity?>,
    private val editText: MutableState<String>,
    private val deleteTarget: MutableState<ChannelPostEntity?>,
    private val authorNames: MutableState<Map<String, String>>,
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // onOpenPost is keyed on both the callback and the post, so the lambda is rebuilt for a
        // new post id. nameForAuthor has no keys because it captures the authorNames holder
        // itself, not a copy of the map.
        PostItem(
            post = post,
            canEditOrDelete = canEditOrDelete,
            myRole = myRole,
            commentsEnabled = commentsEnabled,
            onOpenPost = remember(onOpenPost, post) { { onOpenPost(post.postId) } },
            onEdit = remember(post) { { editTarget.value = post; editText.value = post.text } },
            onDelete = remember(post) { { deleteTarget.value = post } },
            container = container,
            channelId = channelId,
            nameForAuthor = remember { { authorPub: String -> authorNames.nameForAuthor(authorPub) } },
        )
    }
}
