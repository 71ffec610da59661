package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Channel wire types ──────────────────────────────────────────────────

@Serializable
data class ChannelSubscribeWire(
    @SerialName("channel_id") val channelId: String,
)
