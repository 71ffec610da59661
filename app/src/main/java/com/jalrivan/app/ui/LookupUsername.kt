package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Asks the relay to look up [pk] and returns the matching username,
 * or `null` if the relay did not find it.
 */
internal suspend fun lookupUsername(relay: RelayConnection, pk: String): String? {
    // The lookup is sent on subscription so the reply cannot arrive before collection starts; any
    // not-found result also ends the wait.
    val event = relay.events
        .onSubscription { relay.sendLookupByPubKey(pk) }
        .first { event ->
            event is RelayEvent.PubKeyLookupResultReceived &&
                (event.record?.pubkey == pk || !event.found)
        }
    // A missing record gives null.
    val res = event as? RelayEvent.PubKeyLookupResultReceived
    return res?.record?.username
}
