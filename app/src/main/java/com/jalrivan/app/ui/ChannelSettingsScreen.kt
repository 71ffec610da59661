package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal fun shortId(pubKey: String) = pubKey.take(12) + "…"

private suspend fun resolveNames(
    pubKeys: List<String>,
    relay: com.jalrivan.app.network.RelayConnection,
    container: AppContainer,
): Map<String, String> {
    if (pubKeys.isEmpty()) return emptyMap()
    // Duplicates would each send a lookup.
    val unique = pubKeys.distinct()
    // Contacts come off disk — read them once up front rather than
    // re-reading per member below.
    val contacts = withContext(Dispatchers.IO) {
        container.keyStore.loadContacts().associate { it.identityPubKey to it.displayName }
    }
    // Each key is resolved concurrently.
    return coroutineScope {
        unique.map { pubKey ->
            async {
                // A saved contact name wins over the relay's username. Lookups run in parallel, so
                // the whole map waits about one timeout, not one per key.
                pubKey to (contacts[pubKey] ?: lookupUsername(pubKey, relay) ?: shortId(pubKey))
            }
        }.awaitAll().toMap()
    }
}

/**
 * Null after 5 seconds without a matching reply, or for a blank username, so callers fall back.
 */
internal suspend fun lookupUsername(
    pubKey: String,
    relay: com.jalrivan.app.network.RelayConnection,
): String? = withTimeoutOrNull(5000L) {
    // The request is sent only once the collector is subscribed, so the reply can't be missed.
    (relay.events
        .onSubscription { relay.requestPubKeyLookup(pubKey) }
        .first { event -> event is RelayEvent.PubKeyLookupResultReceived && event.pubKey == pubKey }
        as? RelayEvent.PubKeyLookupResultReceived)
        ?.record?.username
}?.takeIf { it.isNotBlank() }
