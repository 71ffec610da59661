package com.jalrivan.app.channels

/**
 * Predicate for [awaitSubscribeAckOrError]. Matches either a subscribe ack or a
 * [ChannelRelayEvent.Error] for the given channel.
 */
private fun isSubscribeAckOrError(event: ChannelRelayEvent, channelId: String): Boolean =
    (event is ChannelRelayEvent.SubscribeAck && event.channelId == channelId) ||
        (event is ChannelRelayEvent.Error && event.channelId == channelId)
