/*
 * Pairs a channel id with a comment held as one string under the comment_json key.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelCommentPublishWire(
    @SerialName("channel_id")
    val channelId: String,
    @SerialName("comment_json")
    val commentJson: String
)
