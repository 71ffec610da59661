/*
 * Matches a post publish ack or an error, but only when its channelId equals the given one.
 */
package com.jalrivan.app.channels

private fun isPostAckOrError(event: ChannelRelayEvent, channelId: String): Boolean =
    (event is ChannelRelayEvent.PostPublishAck && event.channelId == channelId) ||
        (event is ChannelRelayEvent.Error && event.channelId == channelId)
