package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fetch request for the comments on one channel post. [sinceMs] and [limit] default to `0` when absent.
 */
@Serializable
data class ChannelCommentsFetchWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("parent_post_id") val parentPostId: String,
    @SerialName("since_ms") val sinceMs: Long = 0L,
    val limit: Int = 0,
)
