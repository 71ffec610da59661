package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per call with a peer. [durationMs] may be null.
 */
@Entity(tableName = "call_log")
data class CallLogEntity(
    @PrimaryKey val id: String,
    val peerPubKey: String,
    val direction: String,
    val outcome: String,
    val withVideo: Boolean,
    val ts: Long,
    val durationMs: Long?
)
