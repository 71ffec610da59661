/*
 * Passes a channel state snapshot's channel id, snapshotJson and sigB64 into a RelayEvent on
 * _events without checking them.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelStateSnapshotWire

internal suspend fun RelayConnection.emitChannelStateSnapshotReceived(wire: ChannelStateSnapshotWire) {
    _events.emit(RelayEvent.ChannelStateSnapshotReceived(wire.channelId, wire.snapshotJson, wire.sigB64))
}
