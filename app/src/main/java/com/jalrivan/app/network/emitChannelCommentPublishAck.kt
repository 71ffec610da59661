/*
 * Repackages a comment-publish acknowledgement's channel id, comment id and version as a
 * RelayEvent and emits it on _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.ChannelCommentPublishAckWire

internal suspend fun RelayConnection.emitChannelCommentPublishAck(wire: ChannelCommentPublishAckWire) {
    _events.emit(
        RelayEvent.ChannelCommentPublishAckReceived(
            wire.channelId, wire.commentId, wire.version,
        ),
    )
}
