/*
 * Maps one row of signal_prekeys and compares the record by content, so equality and hashing
 * follow the bytes, not the array identity.
 */
package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_prekeys")
data class SignalPreKeyEntity(
    @PrimaryKey @ColumnInfo(name = "key_id") val keyId: Int,
    /** Serialized prekey record. */
    val record: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignalPreKeyEntity) return false
        return keyId == other.keyId && record.contentEquals(other.record)
    }

    /**
     * Example: keyId 2 gives 62 plus the record's content hash.
     */
    override fun hashCode(): Int = keyId * 31 + record.contentHashCode()
}
