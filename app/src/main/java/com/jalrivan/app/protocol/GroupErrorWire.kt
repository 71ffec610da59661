package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Group error: the affected group id and a reason naming the failure mode.
 */
@Serializable
data class GroupErrorWire(
    @SerialName("group_id") val groupId: String,
    val reason: String,
)
