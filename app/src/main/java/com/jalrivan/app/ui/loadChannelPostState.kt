/*
 * Reads the stored channel and the local identity, then fills the screen's state holders from them
 * through populateChannelState.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChannelPostState(
    container:       AppContainer,
    channelId:       String,
    channelName:     MutableState<String>,
    myRole:          MutableState<String>,
    commentsEnabled: MutableState<Boolean>,
    myPubKey:        MutableState<String>
) {
    val ch = container.channelStore.getChannel(channelId)
    val id = container.keyStore.loadIdentity()
    // Only the state writes are switched to the main dispatcher; the two store reads above run on
    // the caller's context.
    withContext(Dispatchers.Main) {
        populateChannelState(ch, channelId, id, channelName, myRole, commentsEnabled, myPubKey)
    }
}
