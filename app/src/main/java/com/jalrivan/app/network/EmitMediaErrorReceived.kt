/*
 * Republishes a media error's mediaId and reason as a RelayEvent on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.MediaErrorWire

internal suspend fun RelayConnection.emitMediaErrorReceived(wire: MediaErrorWire) {
    _events.emit(RelayEvent.MediaErrorReceived(wire.mediaId, wire.reason))
}
