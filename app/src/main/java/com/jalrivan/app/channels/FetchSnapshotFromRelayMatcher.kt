/*
 * Decides whether a relay event answers a state fetch for one channel: a snapshot, a deletion or
 * an error, each only when it names that channel id.
 */
package com.jalrivan.app.channels

internal class FetchSnapshotFromRelayMatcher(
    private val channelId: String,
) : suspend (ChannelRelayEvent) -> Boolean {
    override suspend fun invoke(event: ChannelRelayEvent): Boolean =
        when (event) {
            is ChannelRelayEvent.StateSnapshot -> event.channelId == channelId
            is ChannelRelayEvent.Deleted -> event.channelId == channelId
            is ChannelRelayEvent.Error -> event.channelId == channelId
            else -> false
        }
}
