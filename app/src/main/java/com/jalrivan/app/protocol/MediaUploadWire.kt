/*
 * Carries one media upload as a kotlinx.serialization record.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps three properties to snake_case keys, while sig keeps its Kotlin name.
 */
@Serializable
data class MediaUploadWire(
    @SerialName("media_id") val mediaId: String,
    @SerialName("blob_b64") val blobB64: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val sig: String,
)
