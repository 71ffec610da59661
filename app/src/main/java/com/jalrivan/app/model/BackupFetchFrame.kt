/*
 * Serializable frame whose Long and String fields are encoded under the keys ts_ms and sig_b64.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackupFetchFrame(
    @SerialName("ts_ms") val tsMs: Long,
    @SerialName("sig_b64") val sigB64: String
)
