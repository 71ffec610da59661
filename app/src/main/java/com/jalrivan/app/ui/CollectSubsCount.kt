package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Fetch the channel subscriber count from the relay. Returns the count, or null if the relay
 * answers with an error for this channel.
 */
internal suspend fun collectSubsCount(relay: RelayConnection, channelId: String): Int? {
    // The request is sent from onSubscription so the reply cannot arrive before this collector is
    // listening.
    val event = relay.events
        .onSubscription { requestChannelSubsCount(relay, channelId) }
        .first { isSubsCountOrErrorForChannel(it, channelId) }
    return (event as? RelayEvent.ChannelSubsCountReceived)?.count
}
