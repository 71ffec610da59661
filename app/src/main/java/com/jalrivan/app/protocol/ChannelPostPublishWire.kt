package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request payload for publishing a post into a channel. Carries the
 * inner `post_json` verbatim alongside the target `channel_id`.
 */
@Serializable
data class ChannelPostPublishWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("post_json") val postJson: String,
)
