/*
 * Acknowledges a published channel comment with channel id, comment id and version number under
 * snake_case keys.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelCommentPublishAckWire(
    @SerialName("channel_id")
    val channelId: String,
    @SerialName("comment_id")
    val commentId: String,
    @SerialName("version")
    val version: Long
)
