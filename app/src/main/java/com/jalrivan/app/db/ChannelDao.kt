/*
 * Room queries over the channels table, where deletion is either a soft flag or row removal, and
 * only the list queries hide flagged rows, newest first.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    /**
     * REPLACE means inserting an existing channelId overwrites the whole stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(c: ChannelEntity)

    /**
     * Soft delete keeps the row readable through get and observeById.
     */
    @Query("UPDATE channels SET deleted = 1 WHERE channelId = :id")
    fun markDeleted(id: String)

    @Query("DELETE FROM channels WHERE channelId = :id")
    fun delete(id: String)

    @Query("SELECT * FROM channels WHERE channelId = :id")
    fun get(id: String): ChannelEntity?

    @Query("SELECT * FROM channels WHERE channelId = :id")
    fun observeById(id: String): Flow<ChannelEntity?>

    @Query("SELECT * FROM channels WHERE deleted = 0 ORDER BY createdAtMs DESC")
    fun observeAll(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE deleted = 0 ORDER BY createdAtMs DESC")
    fun listAll(): List<ChannelEntity>
}
