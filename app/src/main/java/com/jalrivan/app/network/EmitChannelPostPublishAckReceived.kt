/*
 * Turns a channel post publish acknowledgement's channel id, post id and version into one
 * RelayEvent emitted on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelPostPublishAckWire

internal suspend fun RelayConnection.emitChannelPostPublishAckReceived(wire: ChannelPostPublishAckWire) {
    _events.emit(RelayEvent.ChannelPostPublishAckReceived(wire.channelId, wire.postId, wire.version))
}
