/*
 * Declares the Room queries on signal_kyber_prekeys, keyed by key_id: an upsert, a lookup by id, a
 * newest-first listing, an existence check and a delete.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Kyber (post-quantum) prekeys. One row per Kyber prekey.
 */
@Dao
interface SignalKyberPreKeyDao {
  /**
   * With REPLACE, inserting an existing key_id overwrites its record and timestamp.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun upsert(entity: SignalKyberPreKeyEntity)

  @Query("SELECT * FROM signal_kyber_prekeys WHERE key_id = :id")
  fun load(id: Int): SignalKyberPreKeyEntity?

  @Query("SELECT * FROM signal_kyber_prekeys ORDER BY timestamp DESC")
  fun listAll(): List<SignalKyberPreKeyEntity>

  /**
   * EXISTS returns 1 or 0, which maps to true or false.
   */
  @Query("SELECT EXISTS(SELECT 1 FROM signal_kyber_prekeys WHERE key_id = :id)")
  fun contains(id: Int): Boolean

  @Query("DELETE FROM signal_kyber_prekeys WHERE key_id = :id")
  fun delete(id: Int)
}
