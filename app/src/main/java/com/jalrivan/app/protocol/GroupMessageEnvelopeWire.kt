package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire payload for an encrypted group message.
 *
 * - `senderPubKey` identifies the author of the message
 * - `keyId` names the group key version the ciphertext was made with
 */
@Serializable
data class GroupMessageEnvelopeWire(
    @SerialName("group_id") val groupId: String,
    @SerialName("sender_pub_key") val senderPubKey: String,
    @SerialName("sender_device_id") val senderDeviceId: String = "",
    @SerialName("key_id") val keyId: Int,
    @SerialName("ciphertext_b64") val ciphertextB64: String,
)
