package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * Request body carrying a single `handle` field.
 */
@Serializable
data class SubscribeByHandleWire(val handle: String)
