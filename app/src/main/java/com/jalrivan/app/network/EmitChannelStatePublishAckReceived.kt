/*
 * Reports a channel state publish acknowledgement to _events, keeping only the channel id and
 * version.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelStatePublishAckWire

internal suspend fun RelayConnection.emitChannelStatePublishAckReceived(wire: ChannelStatePublishAckWire) {
    _events.emit(RelayEvent.ChannelStatePublishAckReceived(wire.channelId, wire.version))
}
