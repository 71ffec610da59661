/*
 * Serializable frame of three values, written to JSON under keys ts_ms, blob_b64 and sig_b64.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackupUploadFrame(
    @SerialName("ts_ms") val tsMs: Long,
    @SerialName("blob_b64") val blobB64: String,
    @SerialName("sig_b64") val sigB64: String
)
