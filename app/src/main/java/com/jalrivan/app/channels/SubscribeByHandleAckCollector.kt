/*
 * Asks the relay to subscribe by handle when invoked; the request carries only the handle, not a
 * channel id, and nothing is emitted.
 */
package com.jalrivan.app.channels

import kotlinx.coroutines.flow.FlowCollector

internal class SubscribeByHandleAckCollector(
    private val orchestrator: ChannelOrchestrator,
    private val handle: String,
) : suspend (FlowCollector<ChannelRelayEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ChannelRelayEvent>) {
        orchestrator.relay.sendSubscribeByHandle(handle)
    }
}
