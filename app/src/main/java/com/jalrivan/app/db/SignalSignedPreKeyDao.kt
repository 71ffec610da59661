/*
 * Declares Room queries for signal_signed_prekeys: upsert, lookup and delete by key_id, an
 * unordered listing, and removal by timestamp. The timestamp cutoff is strict, so with ts 1000 a
 * row stamped 1000 is kept.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SignalSignedPreKeyDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: SignalSignedPreKeyEntity)

    @Query("SELECT * FROM signal_signed_prekeys WHERE key_id = :id")
    fun load(id: Int): SignalSignedPreKeyEntity?

    @Query("SELECT * FROM signal_signed_prekeys")
    fun listAll(): List<SignalSignedPreKeyEntity>

    @Query("DELETE FROM signal_signed_prekeys WHERE key_id = :id")
    fun delete(id: Int)

    /** Deletes signed prekeys with a timestamp before [ts]. */
    @Query("DELETE FROM signal_signed_prekeys WHERE timestamp < :ts")
    fun deleteOlderThan(ts: Long)
}
