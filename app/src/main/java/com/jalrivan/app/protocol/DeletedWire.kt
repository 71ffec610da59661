package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tombstone for the deleted message `id`: the public key that deleted it,
 * the deletion time in milliseconds and a Base64-encoded signature.
 */
@Serializable
data class DeletedWire(
    val id: String,
    @SerialName("deleted_by_pub_key") val deletedByPubKey: String,
    @SerialName("deleted_at_ms") val deletedAtMs: Long,
    @SerialName("sig_b64") val sigB64: String,
)
