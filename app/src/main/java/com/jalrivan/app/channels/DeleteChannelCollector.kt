/*
 * Sends a channel delete request through the orchestrator's relay.
 */
package com.jalrivan.app.channels

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<ChannelRelayEvent>.deleteChannel(
    orchestrator: ChannelOrchestrator,
    channelId: String,
    now: Long,
    sigB64: String?,
) {
    // A null sigB64 throws here, so the relay is never called.
    orchestrator.relay.sendChannelDelete(channelId, now, sigB64!!)
}
