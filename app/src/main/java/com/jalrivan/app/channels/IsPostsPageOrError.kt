package com.jalrivan.app.channels

/** Mirrors [isSubscribeAckOrError]; a [ChannelRelayEvent.Error] for the same
 *  channel also ends the wait.
 */
private fun isPostsPageOrError(event: ChannelRelayEvent, channelId: String): Boolean =
    (event is ChannelRelayEvent.PostsPage && event.channelId == channelId) ||
        (event is ChannelRelayEvent.Error && event.channelId == channelId)
