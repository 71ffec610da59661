package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire payload acknowledging a published group state version.
 */
@Serializable
data class GroupStatePublishAckWire(
    @SerialName("group_id") val groupId: String,
    val version: Long,
)
