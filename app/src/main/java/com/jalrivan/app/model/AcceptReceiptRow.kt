/*
 * Serializable record whose snake_case JSON keys map onto camelCase Kotlin properties.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only direction keeps its property name as key; the other four are renamed.
 */
@Serializable
data class AcceptReceiptRow(
    @SerialName("receiver_pub")  val receiverPub:  String,
    @SerialName("sender_pub")    val senderPub:    String,
                                 val direction:    String,
    @SerialName("issued_at")     val issuedAt:     Long,
    @SerialName("signature_b64") val signatureB64: String,
)
