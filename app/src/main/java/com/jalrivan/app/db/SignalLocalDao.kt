/*
 * Declares Room access to signal_local rows keyed by a string: an upsert that replaces on
 * conflict, and a lookup that returns null when the key is absent.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SignalLocalDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun upsert(entity: SignalLocalEntity)

  @Query("SELECT * FROM signal_local WHERE `key` = :key")
  fun load(key: String): SignalLocalEntity?
}
