package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Wire body for delivery of a sender key. */
@Serializable
data class SenderKeyDistributionWire(
    @SerialName("group_id") val groupId: String,
    @SerialName("sender_pub_key") val senderPubKey: String,
    @SerialName("sender_device_id") val senderDeviceId: String = "",
    @SerialName("key_id") val keyId: Int,
    @SerialName("chain_key_b64") val chainKeyB64: String,
    @SerialName("signature_pub_key_b64") val signaturePubKeyB64: String,
)
