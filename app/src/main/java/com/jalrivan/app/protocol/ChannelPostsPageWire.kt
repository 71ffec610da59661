/*
 * Holds one page of a channel's posts as plain strings, plus a next_since_ms Long that decodes to
 * 0 when the field is absent.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelPostsPageWire(
    @SerialName("channel_id")
    val channelId: String,
    val posts: List<String>,
    @SerialName("next_since_ms")
    val nextSinceMs: Long = 0L
)
