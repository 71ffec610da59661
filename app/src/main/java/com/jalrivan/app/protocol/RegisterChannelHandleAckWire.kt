/*
 * Serializable wire message holding a single field, the handle as a string.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class RegisterChannelHandleAckWire(
    val handle: String,
)
