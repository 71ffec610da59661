/*
 * Collects relay events and handles only public-key lookup results, copying the looked-up username
 * onto the matching contact through the app container.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.FlowCollector

// Updates a contact's display name from the record of a successful
// public-key lookup.
class PubKeyLookupCollector(
    private val container: AppContainer,
) : FlowCollector<RelayEvent> {
    override suspend fun emit(event: RelayEvent) {
        when (event) {
            is RelayEvent.PubKeyLookupResultReceived -> {
                // A lookup that found nothing, or found but carries no record, returns without
                // touching any contact.
                if (!event.found) return
                val record = event.record ?: return
                container.updateContactDisplayName(
                    record.pubkey,
                    record.username,
                )
            }
            else -> Unit
        }
    }
}
