package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for fetching a channel's posts.
 *
 * `since_ms` and `limit` are optional and both default to 0.
 */
@Serializable
data class ChannelPostsFetchWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("since_ms") val sinceMs: Long = 0L,
    @SerialName("limit") val limit: Int = 0,
)
