package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Error for channel operations.
 */
@Serializable
data class ChannelErrorWire(
    @SerialName("channel_id") val channelId: String,
    val reason: String,
)
