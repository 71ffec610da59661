/*
 * Room access to stored remote identity keys, one row per remote public key. Every call except
 * observeFirstSeen blocks its caller.
 */
package com.jalrivan.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SignalIdentityDao {
    @Query("SELECT * FROM signal_identities WHERE remote_pubkey = :pub LIMIT 1")
    fun load(pub: String): SignalIdentityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entity: SignalIdentityEntity)

    @Query("DELETE FROM signal_identities WHERE remote_pubkey = :pub")
    fun delete(pub: String)

    /**
     * Changes only the flag. upsert would replace every column.
     */
    @Query("UPDATE signal_identities SET verified = :verified WHERE remote_pubkey = :pub")
    fun setVerified(pub: String, verified: Boolean)

    /** First-seen time per remote identity. */
    @Query("SELECT remote_pubkey, first_seen_at FROM signal_identities")
    fun observeFirstSeen(): Flow<List<FirstSeenRow>>
}
