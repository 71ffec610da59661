/*
 * Serializable payload whose single field maps the media_id JSON key to mediaId.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadAckWire(
    @SerialName("media_id") val mediaId: String,
)
