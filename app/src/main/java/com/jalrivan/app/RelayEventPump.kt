/*
 * Feeds every relay event to the PubKeyLookupCollector, suspending until the collecting coroutine
 * is cancelled.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayConnection

internal class RelayEventPump(
    private val relay: RelayConnection,
    private val container: AppContainer,
) {
    suspend fun run() {
        relay.events.collect(PubKeyLookupCollector(container))
    }
}
