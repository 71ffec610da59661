/*
 * Serializable attachment reference whose snake_case keys map onto camelCase Kotlin properties.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * thumbnailB64 defaults to null, so input without thumbnail_b64 still decodes; the other five keys
 * are required.
 */
@Serializable
data class AttachmentRefWire(
    @SerialName("media_id")      val mediaId:     String,
    @SerialName("key_b64")       val keyB64:      String,
    @SerialName("mime_type")     val mimeType:    String,
    @SerialName("display_name")  val displayName: String,
    @SerialName("size_bytes")    val sizeBytes:   Long,
    @SerialName("thumbnail_b64") val thumbnailB64: String? = null,
)
