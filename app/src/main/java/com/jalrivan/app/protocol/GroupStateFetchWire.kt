package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire payload requesting the state of a group.
 */
@Serializable
data class GroupStateFetchWire(
    @SerialName("group_id") val groupId: String,
)
