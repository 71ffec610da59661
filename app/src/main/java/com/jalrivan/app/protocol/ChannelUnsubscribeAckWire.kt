/*
 * Serializable unsubscribe acknowledgement whose only field, channelId, maps to the key
 * channel_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelUnsubscribeAckWire(
    @SerialName("channel_id") val channelId: String,
)
