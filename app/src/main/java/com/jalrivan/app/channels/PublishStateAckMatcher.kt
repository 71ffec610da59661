/*
 * Matches the relay's reply to a state publish: a publish acknowledgement or an error, accepted
 * only when its channel id equals this one.
 */
package com.jalrivan.app.channels

internal class PublishStateAckMatcher(
    private val channelId: String,
) : suspend (ChannelRelayEvent) -> Boolean {
    override suspend fun invoke(event: ChannelRelayEvent): Boolean =
        when (event) {
            is ChannelRelayEvent.StatePublishAck -> event.channelId == channelId
            is ChannelRelayEvent.Error -> event.channelId == channelId
            else -> false
        }
}
