package com.jalrivan.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Generic key/value store for local Signal state that doesn't fit the other tables.
 * Equality and hash compare the array contents.
 */
@Entity(tableName = "signal_local")
data class SignalLocalEntity(
    @PrimaryKey val key: String,
    val value: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignalLocalEntity) return false
        return key == other.key && value.contentEquals(other.value)
    }

    /**
     * Hash mixes the key with the array contents, so entities that equals treats as equal get the
     * same hash.
     */
    override fun hashCode(): Int = key.hashCode() * 31 + value.contentHashCode()
}
