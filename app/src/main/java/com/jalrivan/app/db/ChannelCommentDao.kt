/*
 * Declares blocking Room reads and writes for channel_comments keyed by channel and parent post,
 * plus a Flow form of the per-post listing.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Comment storage for channel posts. */
@Dao
interface ChannelCommentDao {
    /**
     * Inserts the comment, or updates the existing row when its primary key already exists,
     * instead of deleting and re-inserting it.
     */
    @Upsert
    fun upsert(c: ChannelCommentEntity)

    /**
     * Sorted by creation time, oldest first.
     */
    @Query("SELECT * FROM channel_comments WHERE channelId = :ch AND parentPostId = :p ORDER BY createdAtMs ASC")
    fun listByPost(ch: String, p: String): List<ChannelCommentEntity>

    @Query("SELECT * FROM channel_comments WHERE channelId = :ch AND parentPostId = :p ORDER BY createdAtMs ASC")
    fun observeByPost(ch: String, p: String): Flow<List<ChannelCommentEntity>>

    @Query("SELECT * FROM channel_comments WHERE commentId = :id LIMIT 1")
    fun get(id: String): ChannelCommentEntity?

    @Query("DELETE FROM channel_comments WHERE channelId = :ch")
    fun deleteByChannel(ch: String)
}
