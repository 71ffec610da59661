/*
 * Room row holding one group message's plaintext, sender key, optional attachment JSON and
 * millisecond timestamp, keyed by id.
 */
package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "group_messages")
data class GroupMessageEntity(
    @PrimaryKey val id: String,
    val groupId: String,
    val senderPubKey: String,
    val plaintext: String,
    val attachmentJson: String?,
    val tsMs: Long,
)
