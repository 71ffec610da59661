package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire record for a channel handle.
 */
@Serializable
data class ChannelHandleRecordWire(
    val handle: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("creator_pub_key") val creatorPubKey: String,
    @SerialName("hn_multiaddrs") val hnMultiaddrs: List<String>,
    val ts: Long,
    @SerialName("pow_difficulty") val powDifficulty: Int,
    @SerialName("pow_nonce") val powNonce: String,
    @SerialName("sig_b64") val sigB64: String,
)
