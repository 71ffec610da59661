/*
 * Matches a comment publish ack or an error, but only when its channelId equals the given one.
 */
package com.jalrivan.app.channels

private fun isCommentAckOrError(event: ChannelRelayEvent, channelId: String): Boolean =
    (event is ChannelRelayEvent.CommentPublishAck && event.channelId == channelId) ||
        (event is ChannelRelayEvent.Error && event.channelId == channelId)
