package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.Index

/** A signed channel post. The signed record is kept verbatim in [rawJson]. */
@Entity(
    tableName = "channel_posts",
    primaryKeys = ["channelId", "postId"],
    indices = [Index(value = ["channelId", "createdAtMs"])]
)
/**
 * Keyed by channel and post, so one postId may exist in several channels. The index serves
 * per-channel reads filtered and sorted by createdAtMs.
 */
data class ChannelPostEntity(
    val postId: String,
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
