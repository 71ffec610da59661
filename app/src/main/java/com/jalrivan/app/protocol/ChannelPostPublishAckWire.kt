/*
 * Holds a post publish acknowledgement; channelId and postId use snake_case JSON keys, while
 * version has no SerialName and keeps its property name as its key.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelPostPublishAckWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("post_id") val postId: String,
    val version: Long,
)
