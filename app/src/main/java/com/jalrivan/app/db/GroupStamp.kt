package com.jalrivan.app.db

// Timestamp per (group, sender).
data class GroupStamp(
    val groupId: String,
    val senderPubKey: String,
    val tsMs: Long,
)
