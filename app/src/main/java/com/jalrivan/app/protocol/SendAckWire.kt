/*
 * Serializable acknowledgement holding one envelope id, serialized under the name envelope_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendAckWire(
    @SerialName("envelope_id")
    val envelopeId: String,
)
