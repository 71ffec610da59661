/*
 * Serializable pairing of a channel identifier (key channel_id) with a list of subscriber strings.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelSubsListWire(
    @SerialName("channel_id") val channelId: String,
    val subscribers: List<String>,
)
