/*
 * Emits a channel post notification's five fields as a RelayEvent on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelPostNotifyWire

internal suspend fun RelayConnection.emitChannelPostNotify(wire: ChannelPostNotifyWire) {
    // The arguments are positional, so their order must match the event constructor's parameters.
    _events.emit(
        RelayEvent.ChannelPostNotifyReceived(
            wire.channelId, wire.postId, wire.postVersion,
            wire.authorPubKey, wire.createdAtMs,
        ),
    )
}
