package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

internal suspend fun lookupUsername(
    relay: RelayConnection,
    pk:    String
): String? {
    val found = relay.events
        .onSubscription { requestPubKeyLookup(relay, pk) }
        .first { isMatchingLookupResult(it, pk) }
    // Null when the lookup found nothing.
    return (found as? RelayEvent.PubKeyLookupResultReceived)?.record?.username
}
