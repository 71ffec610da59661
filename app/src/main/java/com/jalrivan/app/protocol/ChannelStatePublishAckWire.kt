/*
 * Pairs a channel id, encoded as channel_id, with a Long version; neither has a default, so
 * decoding requires both.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelStatePublishAckWire(
    @SerialName("channel_id")
    val channelId: String,
    val version: Long
)
