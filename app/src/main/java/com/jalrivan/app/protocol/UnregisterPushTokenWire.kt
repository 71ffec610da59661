/*
 * Carries one device tag, serialized under the key device_tag rather than the property name.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnregisterPushTokenWire(
    @SerialName("device_tag") val deviceTag: String,
)
