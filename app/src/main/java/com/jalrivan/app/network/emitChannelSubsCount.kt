/*
 * Publishes a subscriber-count result for a channel as a RelayEvent on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelSubsCountResultWire

internal suspend fun RelayConnection.emitChannelSubsCount(wire: ChannelSubsCountResultWire) {
    _events.emit(
        RelayEvent.ChannelSubsCountReceived(wire.channelId, wire.count),
    )
}
