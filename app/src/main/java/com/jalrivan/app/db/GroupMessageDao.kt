/*
 * Declares the group message queries: a replacing insert, Flows over one group's messages (all of
 * them, a newest-first window and a count), the newest message of each group, sender stamps for
 * every message, and an in-place timestamp conversion.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: GroupMessageEntity)

    @Query("SELECT * FROM group_messages WHERE groupId = :groupId ORDER BY tsMs ASC")
    fun observe(groupId: String): Flow<List<GroupMessageEntity>>

    /**
     * rowid breaks ties between messages with equal tsMs, so the window has a stable order.
     */
    @Query("SELECT * FROM group_messages WHERE groupId = :groupId ORDER BY tsMs DESC, rowid DESC LIMIT :limit")
    fun observeWindow(groupId: String, limit: Int): Flow<List<GroupMessageEntity>>

    @Query("SELECT COUNT(*) FROM group_messages WHERE groupId = :groupId")
    fun countMessages(groupId: String): Flow<Int>

    /**
     * When a group's newest messages share the highest tsMs, all of them are returned.
     */
    @Query("SELECT * FROM group_messages gm WHERE tsMs = (SELECT MAX(tsMs) FROM group_messages WHERE groupId = gm.groupId)")
    fun observeLatestPerGroup(): Flow<List<GroupMessageEntity>>

    @Query("SELECT groupId, senderPubKey, tsMs FROM group_messages")
    fun observeStamps(): Flow<List<GroupStamp>>

    // Converts timestamps stored in seconds to milliseconds
    @Query("UPDATE group_messages SET tsMs = tsMs * 1000 WHERE tsMs > 0 AND tsMs < 100000000000")
    suspend fun normalizeLegacySecondTimestamps()
}
