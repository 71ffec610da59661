/*
 * Defines the Room row for `signal_signed_prekeys`, keyed by `key_id`, and gives it content-based
 * equality so copies with identical record bytes compare equal.
 */
package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_signed_prekeys")
data class SignalSignedPreKeyEntity(
    @PrimaryKey
    @ColumnInfo(name = "key_id")
    val keyId: Int,
    val record: ByteArray,
    val timestamp: Long,
) {
    // Compares the record by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignalSignedPreKeyEntity) return false
        return keyId == other.keyId && record.contentEquals(other.record) && timestamp == other.timestamp
    }

    /**
     * The record uses `contentHashCode`, so equal byte contents give equal hashes, matching
     * `equals`.
     */
    override fun hashCode(): Int = (keyId * 31 + record.contentHashCode()) * 31 + timestamp.hashCode()
}
