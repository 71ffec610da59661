package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Payload announcing the id of a revoked linked device. */
@Serializable
data class DeviceRevokedWire(@SerialName("device_id") val deviceId: String)
