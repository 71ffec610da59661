package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A delivery notification for the envelope [envelopeId], addressed to [to].
 */
@Serializable
data class DeliveredNotifyWire(
    @SerialName("envelope_id") val envelopeId: String,
    val to: String,
)
