package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contact details exchanged during pairing.
 */
@Serializable
data class PairingContact(
    /** Public key (base64). */
    @SerialName("pubkey_b64") val pubkeyB64: String,
    /** Optional username. */
    val username: String? = null,
    /** Display name of the contact. */
    @SerialName("display_name") val displayName: String,
    /** Whether the contact is marked as verified. */
    val verified: Boolean = false,
)
