/*
 * Both members look up the current relay on each access, so callers follow relay changes.
 */
package com.jalrivan.app

import com.jalrivan.app.calls.TurnRelayApi
import com.jalrivan.app.network.RelayEvent

import kotlinx.coroutines.flow.SharedFlow

/** Adapts the current relay connection for TURN credential fetches. */
internal class TurnRelayApiImpl(
    private val container: AppContainer,
) : TurnRelayApi {
    /**
     * With no relay, callers get the container's empty events flow instead of null.
     */
    override val events: SharedFlow<RelayEvent>
        get() = container.currentRelay?.events ?: container.emptyEventsFlow
    /**
     * Reports false when no relay is connected.
     */
    override suspend fun sendGetTurnCredentials(): Boolean =
        container.currentRelay?.sendGetTurnCredentials() ?: false
}
