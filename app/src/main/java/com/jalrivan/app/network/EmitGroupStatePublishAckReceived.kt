/*
 * Emits a group state publish acknowledgement, reduced to group id and version, on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.GroupStatePublishAckWire

internal suspend fun RelayConnection.emitGroupStatePublishAckReceived(wire: GroupStatePublishAckWire) {
    _events.emit(RelayEvent.GroupStatePublishAckReceived(wire.groupId, wire.version))
}
