/*
 * Holds a nonce and a ciphertext as strings, serializable with kotlinx.serialization.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingDeliver(
    val nonce: String,
    val ciphertext: String,
)
