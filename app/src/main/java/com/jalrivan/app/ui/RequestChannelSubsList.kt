package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection

/** Ask the relay for the channel's subscriber list. */
internal suspend fun requestChannelSubsList(relay: RelayConnection, channelId: String) =
    relay.sendChannelSubsFetch(channelId)
