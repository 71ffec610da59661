package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Публикация подписанного снимка канала. */
@Serializable
data class ChannelStatePublishWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("snapshot_json") val snapshotJson: String,
    @SerialName("sig_b64") val sigB64: String,
)
