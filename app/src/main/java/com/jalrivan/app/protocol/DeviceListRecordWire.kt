/*
 * Wire form of a device list record for one pubkey, carrying its device entries, a version, a
 * millisecond timestamp and a base64 signature.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * tsMs and sigB64 are serialized under the keys ts_ms and sig_b64.
 */
@Serializable
data class DeviceListRecordWire(
    val pubkey: String,
    val devices: List<DeviceEntryWire>,
    val version: Long,
    @SerialName("ts_ms") val tsMs: Long,
    @SerialName("sig_b64") val sigB64: String
)
