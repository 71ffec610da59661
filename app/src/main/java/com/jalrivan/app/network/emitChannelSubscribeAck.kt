/*
 * Emits a subscribe acknowledgement, with the channel id and subscriber count, as a RelayEvent on
 * _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelSubscribeAckWire

internal suspend fun RelayConnection.emitChannelSubscribeAck(wire: ChannelSubscribeAckWire) {
    _events.emit(
        RelayEvent.ChannelSubscribeAckReceived(wire.channelId, wire.subscriberCount),
    )
}
