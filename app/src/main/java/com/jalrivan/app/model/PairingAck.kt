package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ACK / confirmation of a pairing request.
 */
@Serializable
data class PairingAck(
    /** Wire-protocol version (defaults to 1). */
    @SerialName("v") val version: Int = 1,
    /** Id of the pairing session being acknowledged. */
    @SerialName("session_id") val sessionId: String,
    /** Time the ACK was created. */
    val timestamp: Long,
    /** Base64 signature over this ACK. */
    @SerialName("signature_b64") val signatureB64: String,
)
