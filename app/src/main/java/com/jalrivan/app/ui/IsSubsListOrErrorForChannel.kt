package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayEvent

/** Relevant to a subs-list request: this channel's list or an error for this channel. */
internal fun isSubsListOrErrorForChannel(event: RelayEvent, channelId: String): Boolean =
    (event is RelayEvent.ChannelSubsListReceived && event.channelId == channelId) ||
        (event is RelayEvent.ChannelErrorReceived && event.channelId == channelId)
