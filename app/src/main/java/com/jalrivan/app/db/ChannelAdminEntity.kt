package com.jalrivan.app.db

import androidx.room.Entity

/**
 * Admin public keys for a channel.
 */
@Entity(tableName = "channel_admins", primaryKeys = ["channelId", "pubKey"])
data class ChannelAdminEntity(
    val channelId: String,
    val pubKey: String,
)
