/*
 * Holds a group's serialisable state: its identity, creator, version, member list and admin
 * signature details, with snake_case JSON keys.
 */
package com.jalrivan.app.groups

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Property order sets the JSON field order, so reordering or renaming properties changes the bytes
 * signed and verified by GroupStateCodec.
 */
@Serializable
data class GroupState(
    @SerialName("group_id") val groupId: String,
    val name: String,
    @SerialName("created_at_ms") val createdAtMs: Long,
    @SerialName("created_by_pub_key") val createdByPubKey: String,
    val version: Long,
    val members: List<GroupMember>,
    @SerialName("signed_by_admin_pub_key") val signedByAdminPubKey: String,
    @SerialName("signed_at_ms") val signedAtMs: Long,
    // Optional on decode; defaults to false when absent.
    @SerialName("open_join") val openJoin: Boolean = false
)
