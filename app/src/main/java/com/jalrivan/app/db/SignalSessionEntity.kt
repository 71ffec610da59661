package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Session state, keyed by the remote contact's pubkey + device id.
 * [record] is the serialized session record.
 */
@Entity(tableName = "signal_sessions", primaryKeys = ["remote_pubkey", "device_id"])
data class SignalSessionEntity(
    @ColumnInfo(name = "remote_pubkey") val remotePubkey: String,
    @ColumnInfo(name = "device_id") val deviceId: Int,
    val record: ByteArray,
) {
    /**
     * record is a ByteArray, so it is compared by contents here rather than by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignalSessionEntity) return false
        return remotePubkey == other.remotePubkey && deviceId == other.deviceId &&
            record.contentEquals(other.record)
    }

    /**
     * Combines the three fields that equals checks. For device 2 this is (pubkeyHash * 31 + 2) *
     * 31 + contentHashCode, with Int overflow wrapping.
     */
    override fun hashCode(): Int = (remotePubkey.hashCode() * 31 + deviceId) * 31 + record.contentHashCode()
}
