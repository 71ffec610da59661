/*
 * Sends a user lookup over a relay and suspends until the first lookup result event arrives, which
 * it returns.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

internal class LookupResultAwaiter(
    private val relay: RelayConnection,
    private val username: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): RelayEvent {
        val onSubscribe = LookupUserOnSubscribe(relay, username)
        val matches = LookupResultPredicate()
        // The request goes out inside onSubscription, so the collector is already listening and a
        // fast reply cannot slip past.
        val lookupEvents =
            relay.events.onSubscription {
                onSubscribe(this)
            }
        // There is no timeout: without a matching event this waits until cancelled.
        return lookupEvents.first { matches(it) }
    }
}
