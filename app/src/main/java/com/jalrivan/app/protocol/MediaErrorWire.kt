/*
 * Serializable payload mapping the media_id JSON key to mediaId, plus a textual reason.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaErrorWire(
    @SerialName("media_id") val mediaId: String,
    val reason: String,
)
