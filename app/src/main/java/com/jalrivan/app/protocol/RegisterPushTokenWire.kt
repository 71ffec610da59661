/*
 * Serializable push-token registration request; deviceTag serializes as device_tag.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterPushTokenWire(
    val token: String,
    val platform: String,
    @SerialName("device_tag")
    val deviceTag: String,
)
