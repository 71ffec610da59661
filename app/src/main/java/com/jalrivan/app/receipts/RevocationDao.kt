/*
 * Room data-access interface for the revocations table, whose rows are keyed by revoker and
 * sender. Besides single-row access it offers a sorted Flow and a one-shot list of every sender a
 * revoker has revoked.
 */
package com.jalrivan.app.receipts

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RevocationDao {
    @Upsert
    suspend fun upsert(entity: RevocationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(rows: List<RevocationEntity>)

    /**
     * Returns null when that revoker holds no row for that sender.
     */
    @Query("SELECT * FROM revocations WHERE revoker_pub = :revoker AND sender_pub = :sender LIMIT 1")
    suspend fun get(revoker: String, sender: String): RevocationEntity?

    @Query("SELECT * FROM revocations WHERE revoker_pub = :revoker ORDER BY sender_pub ASC")
    fun observeByRevoker(revoker: String): Flow<List<RevocationEntity>>

    /**
     * Returns the same rows observeByRevoker emits, but read once and in no guaranteed order.
     */
    @Query("SELECT * FROM revocations WHERE revoker_pub = :revoker")
    suspend fun loadAll(revoker: String): List<RevocationEntity>

    @Query("DELETE FROM revocations WHERE revoker_pub = :revoker AND sender_pub = :sender")
    suspend fun delete(revoker: String, sender: String)

    /**
     * Returns the rows of every revoker and blocks the calling thread.
     */
    @Query("SELECT * FROM revocations")
    fun findAll(): List<RevocationEntity>

    /**
     * Reset — delete every revocation row.
     */
    @Query("DELETE FROM revocations")
    fun deleteAll()
}
