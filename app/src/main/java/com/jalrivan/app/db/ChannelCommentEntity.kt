/*
 * Room row for one channel comment, linked to its channel and parent post only through plain
 * string columns.
 */
package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * editedAtMs alone is nullable, and deletion is kept as a flag column on the row.
 */
@Entity(tableName = "channel_comments")
data class ChannelCommentEntity(
    @PrimaryKey val commentId: String,
    @ColumnInfo val channelId: String,
    @ColumnInfo val parentPostId: String,
    @ColumnInfo val version: Long,
    @ColumnInfo val authorPubKey: String,
    @ColumnInfo val text: String,
    @ColumnInfo val createdAtMs: Long,
    @ColumnInfo val editedAtMs: Long?,
    @ColumnInfo val deleted: Boolean,
    @ColumnInfo val signedByPubKey: String,
    @ColumnInfo val rawJson: String
)
