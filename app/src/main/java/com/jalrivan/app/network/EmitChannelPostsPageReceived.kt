/*
 * Forwards a channel's page of posts, plus nextSinceMs, to _events as one RelayEvent.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelPostsPageWire

internal suspend fun RelayConnection.emitChannelPostsPageReceived(wire: ChannelPostsPageWire) {
    _events.emit(RelayEvent.ChannelPostsPageReceived(wire.channelId, wire.posts, wire.nextSinceMs))
}
