/*
 * Serializable request that carries only the channel handle to look up.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LookupChannelHandleWire(
    val handle: String,
)
