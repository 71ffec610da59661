package com.jalrivan.app.db

/**
 * Plain row shape with no Room table of its own.
 */
data class ChannelStamp(
    val channelId: String,
    val authorPubKey: String,
    val createdAtMs: Long
)
