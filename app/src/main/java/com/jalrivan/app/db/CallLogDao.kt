/*
 * Declares Room access to the call_log table: a replacing insert, two suspend snapshot reads
 * ordered newest first, and a per-peer Flow ordered oldest first that re-emits when the table
 * changes.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CallLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CallLogEntity)

    @Query("SELECT * FROM call_log ORDER BY ts DESC")
    suspend fun all(): List<CallLogEntity>

    @Query("SELECT * FROM call_log WHERE peerPubKey = :peer ORDER BY ts DESC")
    suspend fun forPeer(peer: String): List<CallLogEntity>

    @Query("SELECT * FROM call_log WHERE peerPubKey = :peer ORDER BY ts ASC")
    fun observeForPeer(peer: String): Flow<List<CallLogEntity>>
}
