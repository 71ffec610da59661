/*
 * Draws one row of a group chat list: an optional day separator, then either an attachment bubble
 * or a text bubble. The class holds the row data, the local public key and shared Compose state,
 * and its invoke extension is called per index inside a lazy list. Tapping an attachment starts a
 * viewer launcher that writes into the shared bitmap state.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupMessageEntity
import com.jalrivan.app.db.attachment
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.ui.components.DaySeparatorChip
import com.jalrivan.app.ui.components.MessageBubble
import kotlinx.coroutines.CoroutineScope

private class GroupMessageItemContent(
    private val items: List<GroupMessageEntity>,
    private val selfPub: String,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val relay: RelayConnection,
    private val messagesDelegate: State<List<GroupMessageEntity>>,
    private val viewerImageDelegate: MutableState<android.graphics.Bitmap?>,
    private val contactsByPubDelegate: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val m = items[index]
        val currentMessages = messagesDelegate.value
        // The previous message is read from the live messages state, not from items, and index 0
        // has none.
        val prev = currentMessages.getOrNull(index - 1)
        // A day separator goes before the first message of each calendar day.
        if (prev == null || !sameCalendarDaySeconds(prev.tsMs / 1000, m.tsMs / 1000)) {
            DaySeparatorChip(timestamp = m.tsMs / 1000)
        }
        val mine = m.senderPubKey == selfPub
        val att = m.attachment()
        if (att != null) {
            // A blank or whitespace-only text gives a null caption, so none is shown.
            val cap = m.plaintext.takeIf { it.isNotBlank() }
            GroupAttachmentBubble(
                wire = att,
                isMine = mine,
                caption = cap,
                onClick = remember(scope, container, relay, att) {
                    ViewerImageLauncher(scope, att, container, relay, viewerImageDelegate)
                },
            )
        } else {
            MessageBubble(
                text = m.plaintext,
                isOut = mine,
                status = null,
                timestamp = m.tsMs / 1000,
                senderName = resolveSenderName(m.senderPubKey, selfPub, contactsByPubDelegate.value),
                avatarKey = m.senderPubKey,
                modifier = Modifier.testTag("group_message_bubble"),
            )
        }
    }
}
