/*
 * Relays the result of a channel handle lookup to the connection's event subscribers.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.LookupChannelHandleResultWire

internal class EmitLookupChannelHandleResultReceived(
    private val connection: RelayConnection,
    private val wire: LookupChannelHandleResultWire,
) {
    suspend operator fun invoke() {
        // The found flag and record are copied as received from the wire.
        connection._events.emit(
            RelayEvent.LookupChannelHandleResultReceived(
                handle = wire.handle,
                found = wire.found,
                record = wire.record,
            )
        )
    }
}
