package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.ChannelEntity

/**
 * Deletes by channelId alone; no other field of ch is read.
 */
internal suspend fun deleteChannelAction(container: AppContainer, ch: ChannelEntity) {
    container.channelStore.deleteChannel(ch.channelId)
}
