/*
 * Forwards TURN credentials from the relay to the connection's event stream.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.TurnCredentialsResultWire

internal class EmitTurnCredentialsResultReceived(
    private val connection: RelayConnection,
    private val wire: TurnCredentialsResultWire,
) {
    suspend operator fun invoke() {
        // All four fields are copied unchanged, and ttlSec keeps its unit of seconds.
        connection._events.emit(
            RelayEvent.TurnCredentialsResultReceived(
                turnUrl = wire.turnUrl,
                username = wire.username,
                password = wire.password,
                ttlSec = wire.ttlSec,
            )
        )
    }
}
