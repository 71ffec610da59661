/*
 * Publishes a channel's state snapshot and signature when invoked, passing the canonical string
 * and sig to the relay as given; nothing is emitted.
 */
package com.jalrivan.app.channels

import kotlinx.coroutines.flow.FlowCollector

internal class PublishStateAckCollector(
    private val orchestrator: ChannelOrchestrator,
    private val channelId: String,
    private val canonical: String,
    private val sig: String,
) : suspend (FlowCollector<ChannelRelayEvent>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ChannelRelayEvent>) {
        orchestrator.relay.sendStatePublish(channelId, canonical, sig)
    }
}
