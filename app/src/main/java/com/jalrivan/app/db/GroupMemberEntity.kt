/*
 * One row per groupId and pubKey pair records a member's role and who added them, and when.
 */
package com.jalrivan.app.db

import androidx.room.Entity

@Entity(
    tableName = "group_members",
    primaryKeys = ["groupId", "pubKey"],
)
data class GroupMemberEntity(
    val groupId: String,
    val pubKey: String,
    val role: String,
    val addedAtMs: Long,
    val addedByPubKey: String,
)
