package com.jalrivan.app.calls

import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.flow.SharedFlow

/**
 * The minimal Relay surface [TurnCredentialsClient] needs.
 */
interface TurnRelayApi {
    /** Sends a GetTurnCredentials command. */
    suspend fun sendGetTurnCredentials(): Boolean

    /** Flow of all Relay events — used to await [RelayEvent.TurnCredentialsResultReceived]. */
    val events: SharedFlow<RelayEvent>
}
