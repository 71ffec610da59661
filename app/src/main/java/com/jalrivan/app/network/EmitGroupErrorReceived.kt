/*
 * Republishes a group error's group id and reason as a RelayEvent on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.GroupErrorWire

internal suspend fun RelayConnection.emitGroupErrorReceived(wire: GroupErrorWire) {
    _events.emit(RelayEvent.GroupErrorReceived(wire.groupId, wire.reason))
}
