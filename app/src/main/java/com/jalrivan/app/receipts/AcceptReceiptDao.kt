/*
 * Room data-access interface for the accept_receipts table, whose rows are keyed by receiver,
 * sender and direction; AcceptReceiptDao_Impl carries out each query and insert.
 */
package com.jalrivan.app.receipts

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AcceptReceiptDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: AcceptReceiptEntity)

    /**
     * Blocks the calling thread rather than suspending, and REPLACE overwrites any row with the
     * same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(rows: List<AcceptReceiptEntity>)

    /**
     * Returns null when nothing matches; the full primary key allows at most one row anyway.
     */
    @Query("SELECT * FROM accept_receipts WHERE receiver_pub = :receiver AND sender_pub = :sender AND direction = :direction LIMIT 1")
    suspend fun get(receiver: String, sender: String, direction: String): AcceptReceiptEntity?

    @Query("SELECT * FROM accept_receipts")
    fun findAll(): List<AcceptReceiptEntity>

    /**
     * Matches only receiver and sender, so the issued and received rows of a pair are removed
     * together.
     */
    @Query("DELETE FROM accept_receipts WHERE receiver_pub = :receiver AND sender_pub = :sender")
    suspend fun delete(receiver: String, sender: String)

    /**
     * Reset — delete every accept receipt.
     */
    @Query("DELETE FROM accept_receipts")
    fun deleteAll()
}
