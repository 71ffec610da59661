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
    // A failed delete resets the removing flag and keeps the dialog open; the screen goes back only after a delete.
    val deleted = runCatching { container.channelStore.deleteChannel(channelId) }.isSuccess
    withContext(Dispatchers.Main) {
        removingChannel.value = false
        if (deleted) {
            showChannelRemoveDialog.value = false
            onBack()
        }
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
