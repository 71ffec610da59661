package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * Kotlin data classes need at least one constructor parameter, hence the field.
 */
@Serializable
data class GetTurnCredentialsWire(
    // Placeholder field; the request carries no data.
    val unused: Boolean = false,
)
