/*
 * Serializable frame holding one Long value, encoded under the key ts_ms.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BackupAckFrame(
    @SerialName("ts_ms")
    val tsMs: Long
)
