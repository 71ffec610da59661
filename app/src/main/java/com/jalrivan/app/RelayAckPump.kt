/*
 * Feeds every relay event to the ack collector; collecting the shared flow suspends until
 * cancelled.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayConnection

internal class RelayAckPump(
    private val relay: RelayConnection,
    private val container: AppContainer,
) {
    suspend fun run() {
        relay.events.collect(RelayAckCollector(container))
    }
}
