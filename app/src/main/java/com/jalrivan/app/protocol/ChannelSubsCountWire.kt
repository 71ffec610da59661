/*
 * Serializable message holding one channel identifier, encoded under the name channel_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelSubsCountWire(
    @SerialName("channel_id") val channelId: String,
)
