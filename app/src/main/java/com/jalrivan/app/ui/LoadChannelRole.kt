package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer

/** Loads this member's role (if any) for a channel id string; null if the channel is not stored. */
internal fun loadChannelRole(container: AppContainer, channelId: String): String? =
    container.channelStore.getChannel(channelId)?.myRole
