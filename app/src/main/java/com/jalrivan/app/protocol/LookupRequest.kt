/*
 * Serializable request body that carries only the username to look up.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class LookupRequest(
    val username: String
)
