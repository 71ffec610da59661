/*
 * Serializable request body naming a pubkey and, optionally, a device_id.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FetchPreKeysRequest(
    val pubkey: String,
    @SerialName("device_id") val deviceId: String? = null,
)
