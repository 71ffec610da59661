/*
 * Forwards a channel delete acknowledgement onto the connection's event stream, keeping only the
 * wire's id.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.DeleteAckWire

internal class EmitChannelDeleteAckReceived(
    private val connection: RelayConnection,
    private val wire: DeleteAckWire,
) {
    suspend operator fun invoke() {
        connection._events.emit(RelayEvent.ChannelDeleteAckReceived(wire.id))
    }
}
