/*
 * Serializable payload carrying a single channel identifier, serialized with the key channel_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelSubsFetchWire(
    @SerialName("channel_id") val channelId: String,
)
