package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Backup row of a revocation; wire keys are snake_case, like [AcceptReceiptRow].
 */
@Serializable
data class RevocationRow(
    @SerialName("revoker_pub")   val revokerPub:   String,
    @SerialName("sender_pub")    val senderPub:    String,
    @SerialName("revoked_at")    val revokedAt:    Long,
    @SerialName("signature_b64") val signatureB64: String,
)
