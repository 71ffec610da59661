/*
 * Publishes a channel's subscriber list, as received, as a RelayEvent on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelSubsListWire

internal suspend fun RelayConnection.emitChannelSubsList(wire: ChannelSubsListWire) {
    _events.emit(
        RelayEvent.ChannelSubsListReceived(wire.channelId, wire.subscribers),
    )
}
