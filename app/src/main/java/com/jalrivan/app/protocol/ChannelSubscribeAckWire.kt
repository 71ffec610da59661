/*
 * Serializable subscription acknowledgement that maps the snake_case keys channel_id and
 * subscriber_count to Kotlin properties.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelSubscribeAckWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("subscriber_count") val subscriberCount: Int,
)
