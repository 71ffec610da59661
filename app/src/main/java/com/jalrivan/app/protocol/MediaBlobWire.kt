/*
 * Serializable media item as sent on the wire, under the snake_case keys media_id and blob_b64.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaBlobWire(
    @SerialName("media_id") val mediaId: String,
    @SerialName("blob_b64") val blobB64: String? = null
)
