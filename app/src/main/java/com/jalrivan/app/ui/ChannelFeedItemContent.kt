/*
 * Renders one channel post in a lazy feed as a padded card and hands the post, plus shared screen
 * state, to PostItemContent. The constructor captures the feed list, the viewer's role and key,
 * and the MutableState holders for edit, delete and author-name data. These holders are passed
 * through unchanged, so PostItemContent writes into the same state the owning screen reads. Each
 * call looks up the post by index, works out whether the viewer may manage it, then composes the
 * card.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.ChannelPostEntity

class ChannelFeedItemContent(
    private val items: List<ChannelPostEntity>,
    private val myRole: String,
    private val myPubKeyState: MutableState<String?>,
    private val commentsEnabled: Boolean,
    private val onOpenPost: Function1<String, Unit>,
    private val container: AppContainer,
    private val channelId: String,
    private val editTargetState: MutableState<ChannelPostEntity?>,
    private val editTextState: MutableState<String>,
    private val deleteTargetState: MutableState<ChannelPostEntity?>,
    private val authorNamesState: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; get throws for an index outside the list.
        val post: ChannelPostEntity = items.get(index)

        // The author and channel creators or admins may manage the post.
        val isAuthor: Boolean = (myPubKeyState.value == post.authorPubKey ||
                myRole == "CREATOR") || myRole == "ADMIN"
        // PostItemContent is invoked with the card's content scope (this), so its children lay out
        // inside the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 8.dp,
                    vertical = 4.dp,
                ),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme
                    .surface,
            ),
            content = {
                PostItemContent(
                    post = post,
                    canEditOrDelete = isAuthor,
                    myRole = myRole,
                    commentsEnabled = commentsEnabled,
                    onOpenPost = onOpenPost,

                    container = container,
                    channelId = channelId,
                    editTarget = editTargetState,
                    editText = editTextState,
                    deleteTarget = deleteTargetState,
                    authorNames = authorNamesState,
                ).invoke(this)
            },
        )
    }
}
