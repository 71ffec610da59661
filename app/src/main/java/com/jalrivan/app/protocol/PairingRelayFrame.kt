package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * Pairing payload for the peer: nonce and ciphertext are standard Base64. The relay forwards it
 * as pairing_deliver.
 */
@Serializable
data class PairingRelayFrame(
    val session_id: String,
    val nonce: String,
    val ciphertext: String,
)
