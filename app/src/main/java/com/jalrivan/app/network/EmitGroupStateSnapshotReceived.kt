/*
 * Forwards a group state snapshot's group id, snapshotJson and sigB64 to _events without verifying
 * them.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.GroupStateSnapshotWire

internal suspend fun RelayConnection.emitGroupStateSnapshotReceived(wire: GroupStateSnapshotWire) {
    _events.emit(RelayEvent.GroupStateSnapshotReceived(wire.groupId, wire.snapshotJson, wire.sigB64))
}
