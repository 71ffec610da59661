/*
 * Sends an unsubscribe request for one channel when invoked, as a suspend function over a flow
 * collector that it never emits into.
 */
package com.jalrivan.app.channels

import kotlinx.coroutines.flow.FlowCollector

internal class UnsubscribeAckCollector(
    private val orchestrator: ChannelOrchestrator,
    private val channelId: String,
) : suspend (FlowCollector<ChannelRelayEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ChannelRelayEvent>) {
        orchestrator.relay.sendUnsubscribe(channelId)
    }
}
