package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Fetch the channel's subscriber list from the relay. Returns the subscribers, or null if the
 * relay answers with an error for this channel.
 */
suspend fun collectSubsList(relay: RelayConnection, channelId: String): List<String>? {
    // Requesting inside onSubscription means collection has already started, so a fast reply is
    // not lost before first sees it.
    val event = relay.events
        .onSubscription { requestChannelSubsList(relay, channelId) }
        .first { isSubsListOrErrorForChannel(it, channelId) }
    return (event as? RelayEvent.ChannelSubsListReceived)?.subscribers
}
