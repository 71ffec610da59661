package com.jalrivan.app.channels

/** Mirrors [isSubscribeAckOrError]; a [ChannelRelayEvent.Error] for the same
 *  channel also ends the wait.
 */
private fun isDeleteAckOrError(
    event: ChannelRelayEvent,
    channelId: String,
): Boolean =
    (event is ChannelRelayEvent.DeleteAck && event.channelId == channelId) ||
        (event is ChannelRelayEvent.Error && event.channelId == channelId)
