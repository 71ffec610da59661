package com.jalrivan.app.db

import androidx.room.Entity

// Timestamp per (group, sender).
@Entity(tableName = "group_stamps", primaryKeys = ["groupId", "senderPubKey"])
data class GroupStamp(
    val groupId: String,
    val senderPubKey: String,
    val tsMs: Long,
)
