/*
 * Room DAO over channel_posts; most reads exclude soft-deleted rows and return posts newest first,
 * either once or as Flows that re-emit when the table changes.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelPostDao {
    /**
     * REPLACE makes this an upsert: a row whose primary key already exists is removed and the new
     * one written in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(p: ChannelPostEntity)

    /**
     * Returns null when nothing matches, and unlike the list queries also returns soft-deleted
     * posts.
     */
    @Query("SELECT * FROM channel_posts WHERE postId = :id")
    fun get(id: String): ChannelPostEntity?

    @Query("SELECT * FROM channel_posts WHERE channelId = :ch AND deleted = 0 ORDER BY createdAtMs DESC")
    fun observeByChannel(ch: String): Flow<List<ChannelPostEntity>>

    @Query("SELECT * FROM channel_posts WHERE channelId = :ch AND deleted = 0 ORDER BY createdAtMs DESC")
    fun listByChannel(ch: String): List<ChannelPostEntity>

    /**
     * Removes rows physically, soft-deleted ones included, rather than setting the deleted flag.
     */
    @Query("DELETE FROM channel_posts WHERE channelId = :ch")
    fun deleteByChannel(ch: String)

    /** Channels that have at least one non-deleted post, with the latest createdAtMs. */
    @Query("SELECT channelId, MAX(createdAtMs) AS latestMs FROM channel_posts WHERE deleted = 0 GROUP BY channelId")
    fun observeStamps(): Flow<List<ChannelStamp>>

    /** Full latest post row per channel. */
    @Query("""
        SELECT * FROM channel_posts
        WHERE deleted = 0
          AND (channelId, createdAtMs) IN (
              SELECT channelId, MAX(createdAtMs) FROM channel_posts WHERE deleted = 0 GROUP BY channelId
          )
        ORDER BY createdAtMs DESC
    """)
    /**
     * If two live posts in one channel share the maximum createdAtMs, both rows come back for that
     * channel.
     */
    fun observeLatestPerChannel(): Flow<List<ChannelPostEntity>>
}
