/*
 * Forwards one page of channel comments as a RelayEvent on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelCommentsPageWire

internal suspend fun RelayConnection.emitChannelCommentsPage(wire: ChannelCommentsPageWire) {
    // The parent post id and nextSinceMs are passed on unchanged with the comments.
    _events.emit(
        RelayEvent.ChannelCommentsPageReceived(
            wire.channelId, wire.parentPostId, wire.comments, wire.nextSinceMs,
        ),
    )
}
