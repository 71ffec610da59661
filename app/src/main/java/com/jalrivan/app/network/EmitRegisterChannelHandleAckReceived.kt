/*
 * Publishes a relay's acknowledgement of a channel handle registration as a connection event.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.RegisterChannelHandleAckWire

internal class EmitRegisterChannelHandleAckReceived(
    private val connection: RelayConnection,
    private val wire: RegisterChannelHandleAckWire,
) {
    suspend operator fun invoke() {
        // Only the handle is carried over from the wire.
        connection._events.emit(
            RelayEvent.RegisterChannelHandleAckReceived(
                handle = wire.handle,
            )
        )
    }
}
