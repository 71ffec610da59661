/*
 * Serializable wire message holding one channel id, sent as channel_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelUnsubscribeWire(
    @SerialName("channel_id") val channelId: String,
)
