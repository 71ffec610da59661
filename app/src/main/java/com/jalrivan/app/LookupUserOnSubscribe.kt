/*
 * Runs as the awaiter's onSubscription hook and sends the lookup request for the stored username
 * over the relay.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent

import kotlinx.coroutines.flow.FlowCollector

internal class LookupUserOnSubscribe(
    private val relay: RelayConnection,
    private val username: String,
) {
    suspend operator fun invoke(collector: FlowCollector<RelayEvent>) {
        relay.sendLookupUser(username)
    }
}
