package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to delete the message `id`, with the deletion time in
 * milliseconds and a Base64-encoded signature.
 */
@Serializable
data class DeleteWire(
    val id: String,
    @SerialName("deleted_at_ms") val deletedAtMs: Long,
    @SerialName("sig_b64") val sigB64: String,
)
