package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes a channel, then runs onDeleted on the main thread. */
private suspend fun deleteChannelAction(
    orchestrator: ChannelOrchestrator,
    channelId: String,
    onDeleted: () -> Unit,
) {
    // onDeleted runs only after deleteChannel returns; if it throws, onDeleted is never called.
    orchestrator.deleteChannel(channelId)
    withContext(Dispatchers.Main) { onDeleted() }
}
