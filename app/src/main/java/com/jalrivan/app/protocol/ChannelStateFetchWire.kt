/*
 * Serializable record holding only a channel id, encoded under the key channel_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelStateFetchWire(
    @SerialName("channel_id")
    val channelId: String
)
