/*
 * Unsubscribes a channel through the orchestrator, then runs the caller's onDeleted callback on
 * the main thread.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.channels.ChannelOrchestrator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun deleteChannel(
    orchestrator: ChannelOrchestrator,
    channelId: String,
    onDeleted: () -> Unit,
) {
    orchestrator.unsubscribe(channelId)
    withContext(Dispatchers.Main) { onDeleted() }
}
