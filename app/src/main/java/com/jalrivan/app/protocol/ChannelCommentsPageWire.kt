package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One page of comments for a parent post. [nextSinceMs] defaults to `0` when absent.
 */
@Serializable
data class ChannelCommentsPageWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("parent_post_id") val parentPostId: String,
    val comments: List<String>,
    @SerialName("next_since_ms") val nextSinceMs: Long = 0L,
)
