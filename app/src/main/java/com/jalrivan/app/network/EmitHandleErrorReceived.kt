/*
 * Turns a relay handle error into a connection event carrying the handle and the relay's reason.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.HandleErrorWire

internal class EmitHandleErrorReceived(
    private val connection: RelayConnection,
    private val wire: HandleErrorWire,
) {
    suspend operator fun invoke() {
        // Emitting suspends, so invoke must run inside a coroutine.
        connection._events.emit(
            RelayEvent.HandleErrorReceived(
                handle = wire.handle,
                reason = wire.reason,
            )
        )
    }
}
