package com.jalrivan.app.calls

import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Acquires TurnCredentials from the relay by sending a GetTurnCredentials command and waiting for the
 * TurnCredentialsResult event.
 */
class TurnCredentialsClient(private val relay: TurnRelayApi) {

    /** Convenience: build the TurnCredentialsClient from a RelayConnection. */
    constructor(relay: RelayConnection) : this(object : TurnRelayApi {
        override suspend fun sendGetTurnCredentials(): Boolean = relay.sendGetTurnCredentials()
        override val events = relay.events
    })

    companion object {
        /** Per-attempt wait bound. */
        private const val ATTEMPT_TIMEOUT_MS = 2_000L

        /** Total budget. */
        private const val OVERALL_TIMEOUT_MS = 15_000L
    }

    /**
     * Fetch TURN credentials from the relay, or null on timeout (15-second overall budget) or if the
     * relay returns an empty TURN URL.
     *
     * Re-sends GetTurnCredentials on a 2-second per-attempt budget until the overall budget
     * elapses.
     */
    suspend fun fetch(): TurnCredentials? {
        // Send only once subscribed so the reply cannot be emitted before anyone listens.
        val subscription = relay.events.onSubscription { relay.sendGetTurnCredentials() }

        val creds = withTimeoutOrNull(OVERALL_TIMEOUT_MS) {
            // Each attempt sends its own GetTurnCredentials; a failed send surfaces as a timeout.
            var evt: RelayEvent.TurnCredentialsResultReceived?
            do {
                evt = withTimeoutOrNull(ATTEMPT_TIMEOUT_MS) {
                    // Every call to first starts a fresh collection, so onSubscription sends a new
                    // request per attempt; with 2 s attempts in a 15 s budget that is about 8
                    // sends.
                    subscription.first { it is RelayEvent.TurnCredentialsResultReceived }
                        as RelayEvent.TurnCredentialsResultReceived
                }
            } while (evt == null)
            evt
        }

        if (creds == null) return null              // overall timeout
        // An empty URL ends the fetch at once without re-sending, unlike a missed reply.
        if (creds.turnUrl.isEmpty()) return null     // no TURN URL from the server

        // fetchedAtMs defaults to now, so expiry counts from receipt: ttlSec = 600 expires 600,000
        // ms after this returns.
        return TurnCredentials(
            turnUrl = creds.turnUrl,
            username = creds.username,
            password = creds.password,
            ttlSec = creds.ttlSec,
        )
    }
}
