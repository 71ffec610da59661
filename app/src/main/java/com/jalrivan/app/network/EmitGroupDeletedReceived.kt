/*
 * Republishes a relay's group deletion notice as a connection event.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.DeletedWire

internal class EmitGroupDeletedReceived(
    private val connection: RelayConnection,
    private val wire: DeletedWire,
) {
    suspend operator fun invoke() {
        // Positional arguments, so keep their order aligned with the event's constructor.
        connection._events.emit(
            RelayEvent.GroupDeletedReceived(
                wire.id, wire.deletedByPubKey, wire.deletedAtMs, wire.sigB64,
            ),
        )
    }
}
