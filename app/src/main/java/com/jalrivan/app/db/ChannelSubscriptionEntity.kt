/*
 * Stores one channel_subscriptions row per channelId, plus hnAddr and two millisecond timestamps.
 */
package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channel_subscriptions")
data class ChannelSubscriptionEntity(
    @PrimaryKey val channelId: String,
    val hnAddr: String,
    val subscribedAtMs: Long,
    val lastSinceMs: Long
)
