/*
 * Accepts an unsubscribe acknowledgement or an error as the reply, but only when the event's
 * channel id equals the given one; anything else returns false.
 */
package com.jalrivan.app.channels

internal class UnsubscribeAckMatcher(
    private val channelId: String,
) : suspend (ChannelRelayEvent) -> Boolean {
    override suspend fun invoke(event: ChannelRelayEvent): Boolean =
        when (event) {
            is ChannelRelayEvent.UnsubscribeAck -> event.channelId == channelId
            is ChannelRelayEvent.Error -> event.channelId == channelId
            else -> false
        }
}
