/*
 * Declares the queries Room implements for the signal_prekeys table: single-row upsert, lookup and
 * delete by key_id, an ordered full listing and a row count.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SignalPreKeyDao {

    /**
     * REPLACE overwrites an existing row with the same key_id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: SignalPreKeyEntity)

    @Query("SELECT * FROM signal_prekeys WHERE key_id = :id")
    fun load(id: Int): SignalPreKeyEntity?

    /** All prekeys, ordered by id. */
    @Query("SELECT * FROM signal_prekeys ORDER BY key_id ASC")
    fun loadAll(): List<SignalPreKeyEntity>

    @Query("SELECT COUNT(*) FROM signal_prekeys")
    fun count(): Int

    @Query("DELETE FROM signal_prekeys WHERE key_id = :id")
    fun delete(id: Int)
}
