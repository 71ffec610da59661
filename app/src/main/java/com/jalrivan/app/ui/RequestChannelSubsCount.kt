package com.jalrivan.app.ui

import com.jalrivan.app.network.RelayConnection

/** Ask the relay how many subscribers the channel has. */
internal suspend fun requestChannelSubsCount(relay: RelayConnection, channelId: String) =
    relay.sendChannelSubsCount(channelId)
