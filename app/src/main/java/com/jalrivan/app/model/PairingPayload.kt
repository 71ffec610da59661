package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data handed to a device during pairing.
 */
@Serializable
data class PairingPayload(
    @SerialName("v") val version: Int = 1,
    /** Seed entropy, base64. */
    @SerialName("seed_entropy_b64") val seedEntropyB64: String,
    /** Optional username. */
    val username: String? = null,
    @SerialName("display_name") val displayName: String,
    val contacts: List<PairingContact> = emptyList(),
    val groups: List<String> = emptyList(),
    val channels: List<String> = emptyList(),
)
