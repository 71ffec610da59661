/*
 * Asks the relay for the username tied to a public key, then suspends until a matching lookup
 * reply arrives.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

internal suspend fun lookupRelayUsername(
    relay: RelayConnection,
    pk: String,
): String? {
    // The request is sent only after collection starts, so a quick reply is not missed; a
    // not-found reply gives null.
    return relay.events
        .onSubscription { relay.sendLookupByPubKey(pk) }
        // Waits for the reply about this key, or for any not-found reply.
        .first { e ->
            e is RelayEvent.PubKeyLookupResultReceived &&
                    (e.record?.pubkey == pk || !e.found)
        }
        .let { (it as? RelayEvent.PubKeyLookupResultReceived)?.record?.username }
}
