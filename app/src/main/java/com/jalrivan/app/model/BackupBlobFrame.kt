/*
 * Serializable frame with two optional fields; a missing ts_ms or blob_b64 key decodes as null.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackupBlobFrame(
    @SerialName("ts_ms")
    val tsMs: Long? = null,
    @SerialName("blob_b64")
    val blobB64: String? = null
)
