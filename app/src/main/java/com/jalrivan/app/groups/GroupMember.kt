package com.jalrivan.app.groups

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    @SerialName("pub_key") val pubKey: String,
    val role: String,
    @SerialName("added_at_ms") val addedAtMs: Long,
    /** Pub key of the member who added this one. */
    @SerialName("added_by_pub_key") val addedByPubKey: String,
)
