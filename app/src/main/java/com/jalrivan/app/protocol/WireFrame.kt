package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Top-level wire frame. The inner `payload` stays a generic [JsonElement]
 * so the caller can decode it against the concrete payload type for the
 * frame's `type`.
 */
@Serializable
data class WireFrame(
    val type: String,
    val payload: JsonElement = JsonNull,
)
