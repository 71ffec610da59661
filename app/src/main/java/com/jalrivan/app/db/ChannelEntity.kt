/*
 * Room entity for the "channels" table, keyed by channelId, storing channel metadata, a JSON state
 * string with its version number, and a soft-delete flag.
 */
package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val channelId: String,
    val name: String,
    val description: String,
    val avatarRef: String?,
    val createdAtMs: Long,
    val createdByPubKey: String,
    val stateJson: String,
    val stateVersion: Long,
    val commentsEnabled: Boolean,
    /** This user's effective role */
    val myRole: String,
    val deleted: Boolean = false,
)
