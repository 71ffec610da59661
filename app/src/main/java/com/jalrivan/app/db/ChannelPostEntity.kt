package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A signed channel post. The signed record is kept verbatim in [rawJson]. */
@Entity(tableName = "channel_posts")
/**
 * Keyed by postId alone.
 */
data class ChannelPostEntity(
    @PrimaryKey val postId: String,
    val channelId: String,
    val version: Long,
    val authorPubKey: String,
    val text: String,
    /** Encoded attachment, or null when the post has none. */
    val attachmentJson: String?,
    val createdAtMs: Long,
    val editedAtMs: Long?,
    val deleted: Boolean,
    val signedByPubKey: String,
    val rawJson: String
)
