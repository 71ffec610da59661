package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Read receipt carried in [ChatPayload.readReceipt]: the envelope ids the reader has seen.
 */
@Serializable
data class ReadReceiptWire(
    @SerialName("envelope_ids") val envelopeIds: List<String>? = null,
)
