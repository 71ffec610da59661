package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SignalSessionDao {

    /**
     * With the composite key (remote_pubkey, device_id), upsert replaces only that device's record
     * and leaves the contact's other devices alone.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: SignalSessionEntity)

    /**
     * The composite primary key allows at most one row per pubkey and device.
     */
    @Query("SELECT * FROM signal_sessions WHERE remote_pubkey = :pub AND device_id = :deviceId")
    fun load(pub: String, deviceId: Int): SignalSessionEntity?

    /** All device ids with a session for this pubkey. */
    @Query("SELECT device_id FROM signal_sessions WHERE remote_pubkey = :pub")
    fun listDeviceIds(pub: String): List<Int>

    /**
     * Removes one device's session; deleteAll removes every device for the pubkey.
     */
    @Query("DELETE FROM signal_sessions WHERE remote_pubkey = :pub AND device_id = :deviceId")
    fun delete(pub: String, deviceId: Int)

    @Query("DELETE FROM signal_sessions WHERE remote_pubkey = :pub")
    fun deleteAll(pub: String)

    /**
     * Removes the sessions of every device of pub: rows named pub itself or "pub/<device>".
     */
    @Query("DELETE FROM signal_sessions WHERE remote_pubkey = :pub OR substr(remote_pubkey, 1, length(:pub) + 1) = :pub || '/'")
    fun deleteAllFor(pub: String)
}
