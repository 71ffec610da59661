package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * Server → client handshake challenge.
 */
@Serializable
data class AuthChallenge(
    val nonce: String,
)
