package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.db.ChannelEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteChannelAction(
    container: AppContainer,
    channelId: String,
    onBack: () -> Unit,
    removingChannel: MutableState<Boolean>,
    showChannelRemoveDialog: MutableState<Boolean>,
) {
    // A failed delete is ignored; the flags still reset and the screen still goes back.
    runCatching { container.channelStore.deleteChannel(channelId) }
    withContext(Dispatchers.Main) {
        removingChannel.value = false
        showChannelRemoveDialog.value = false
        onBack()
    }
}

/** Deletes a channel, then runs onDeleted on the main thread. */
internal suspend fun deleteChannelAction(
    orchestrator: ChannelOrchestrator,
    channelId: String,
    onDeleted: () -> Unit,
) {
    // onDeleted runs only after deleteChannel returns; if it throws, onDeleted is never called.
    orchestrator.deleteChannel(channelId)
    withContext(Dispatchers.Main) { onDeleted() }
}

/**
 * Deletes by channelId alone; no other field of ch is read.
 */
internal suspend fun deleteChannelAction(container: AppContainer, ch: ChannelEntity) {
    container.channelStore.deleteChannel(ch.channelId)
}
