/*
 * Emits an unsubscribe acknowledgement, which carries only the channel id, as a RelayEvent.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelUnsubscribeAckWire

internal suspend fun RelayConnection.emitChannelUnsubscribeAck(wire: ChannelUnsubscribeAckWire) {
    _events.emit(RelayEvent.ChannelUnsubscribeAckReceived(wire.channelId))
}
