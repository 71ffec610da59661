package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * idx_conv_ts serves conversation reads by key pair ordered by timestamp. The isRequest indexes
 * serve the request inbox and per-sender request updates.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index(value = ["fromPubKey", "toPubKey", "timestamp"], name = "idx_conv_ts"),
        Index(value = ["isRequest", "toPubKey"], name = "idx_req_inbox"),
        Index(value = ["isRequest", "fromPubKey", "toPubKey"], name = "idx_req_sender"),
        Index(value = ["status", "id"], name = "idx_status_id"),
    ]
)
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
    val isRequest: Boolean = false,
    /** Local time the message was received (ms); 0 by default. */
    val receivedAt: Long = 0L,
    /** JSON-serialized [com.jalrivan.app.model.AttachmentRefWire]; null for text-only. */
    val attachmentJson: String? = null,
    /** Delivery state ([MessageStatus]), or null. */
    val status: String? = null,
)
