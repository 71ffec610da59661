package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
/**
 * id is the only key, so resending with the same id replaces the row.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    val fromPubKey: String,
    val toPubKey: String,
    val plaintext: String,
    val timestamp: Long,
    val isSentByMe: Boolean,
    @ColumnInfo(name = "is_request", defaultValue = "0") val isRequest: Boolean = false,
    /** Local time the message was received (ms); 0 by default. */
    @ColumnInfo(name = "received_at", defaultValue = "0") val receivedAt: Long = 0L,
    /** JSON-serialized [com.jalrivan.app.model.AttachmentRefWire]; null for text-only. */
    @ColumnInfo(name = "attachment_json") val attachmentJson: String? = null,
    /** Delivery state ([MessageStatus]), or null. */
    val status: String? = null,
)
