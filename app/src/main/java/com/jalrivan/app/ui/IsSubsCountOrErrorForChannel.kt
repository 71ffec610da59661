package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayEvent

/** Relevant to a subs-count request: this channel's count or an error for this channel. */
internal fun isSubsCountOrErrorForChannel(event: RelayEvent, channelId: String): Boolean =
    (event is RelayEvent.ChannelSubsCountReceived && event.channelId == channelId) ||
        (event is RelayEvent.ChannelErrorReceived && event.channelId == channelId)
