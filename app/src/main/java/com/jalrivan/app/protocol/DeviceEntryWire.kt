package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One device entry: its id, when it was added, and an optional label. */
@Serializable
data class DeviceEntryWire(
    @SerialName("device_id") val deviceId: String,
    @SerialName("added_at_ms") val addedAtMs: Long,
    val label: String? = null,
)
