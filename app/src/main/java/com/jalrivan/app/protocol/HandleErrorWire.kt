/*
 * Serializable pair of a handle and a reason; JSON keys are the property names.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class HandleErrorWire(
    val handle: String,
    val reason: String,
)
