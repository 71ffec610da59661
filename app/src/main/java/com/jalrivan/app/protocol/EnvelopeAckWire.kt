package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Полезная нагрузка `{ envelope_id, from }` подтверждения конверта. */
@Serializable
data class EnvelopeAckWire(
  @SerialName("envelope_id") val envelopeId: String,
  @SerialName("from") val from: String? = null,
)
