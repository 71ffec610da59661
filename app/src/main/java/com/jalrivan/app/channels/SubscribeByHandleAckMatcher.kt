/*
 * Matches a subscribe acknowledgement only when it names the expected channel id.
 */
package com.jalrivan.app.channels

internal class SubscribeByHandleAckMatcher(
    private val expectedChannelId: String,
) : suspend (ChannelRelayEvent) -> Boolean {
    override suspend fun invoke(event: ChannelRelayEvent): Boolean =
        when (event) {
            is ChannelRelayEvent.SubscribeAck -> event.channelId == expectedChannelId
            is ChannelRelayEvent.Error -> true
            else -> false
        }
}
