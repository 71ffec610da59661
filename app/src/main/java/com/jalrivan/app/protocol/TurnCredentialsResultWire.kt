package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server response with TURN credentials.
 *
 * Wire shape:
 * ```
 * {
 *   "turn_url": "...",
 *   "username": "...",
 *   "password": "...",
 *   "ttl_sec":  ...
 * }
 * ```
 */
@Serializable
data class TurnCredentialsResultWire(
    @SerialName("turn_url") val turnUrl: String,
    val username: String,
    val password: String,
    @SerialName("ttl_sec") val ttlSec: Int,
)
