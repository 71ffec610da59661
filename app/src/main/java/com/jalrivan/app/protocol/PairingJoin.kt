/*
 * Serializable message carrying one session_id, whose property name is its serialized key.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairingJoin(
    val session_id: String,
)
