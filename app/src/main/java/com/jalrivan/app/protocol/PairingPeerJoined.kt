/*
 * Serializable message with only a session_id field, shaped exactly like PairingJoin.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingPeerJoined(
    val session_id: String,
)
