package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * Acknowledgement of a delete, naming the deleted message by its `id`.
 */
@Serializable
data class DeleteAckWire(
    val id: String,
)
