/*
 * Wire form of a device list lookup result: a found flag and an optional record.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * record defaults to null, so decoding works when the key is absent.
 */
@Serializable
data class DeviceListResultWire(
    val found: Boolean,
    val record: DeviceListRecordWire? = null
)
