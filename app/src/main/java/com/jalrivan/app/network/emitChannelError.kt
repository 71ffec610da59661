/*
 * Relays a channel error's channel id and reason to _events as a RelayEvent.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelErrorWire

internal suspend fun RelayConnection.emitChannelError(wire: ChannelErrorWire) {
    _events.emit(
        RelayEvent.ChannelErrorReceived(wire.channelId, wire.reason),
    )
}
