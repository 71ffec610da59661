/*
 * Declares Room access to groups: suspend calls for one-shot work, and Flow queries that re-emit
 * when the table changes.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(e: GroupEntity)
    @Query("SELECT * FROM groups WHERE id = :id") fun observeById(id: String): Flow<GroupEntity?>
    /**
     * Groups with no messages sort by createdAtMs instead, newest first.
     */
    @Query("SELECT * FROM groups ORDER BY COALESCE(lastMessageAtMs, createdAtMs) DESC") fun observeAll(): Flow<List<GroupEntity>>
    @Query("SELECT * FROM groups WHERE id = :id") suspend fun get(id: String): GroupEntity?
    @Query("SELECT * FROM groups") suspend fun listAll(): List<GroupEntity>
    /**
     * Only sets the flag; no query here filters on isDeleted.
     */
    @Query("UPDATE groups SET isDeleted = 1 WHERE id = :id") suspend fun markDeleted(id: String)
    @Query("DELETE FROM groups WHERE id = :id") suspend fun delete(id: String)
}
