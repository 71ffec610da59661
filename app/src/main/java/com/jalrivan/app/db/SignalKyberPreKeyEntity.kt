/*
 * Defines the row for signal_kyber_prekeys: an Int primary key, the record bytes, and a timestamp
 * that listAll sorts on, newest first.
 */
package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Kyber (post-quantum) prekeys. One row per Kyber prekey.
 */
@Entity(tableName = "signal_kyber_prekeys")
data class SignalKyberPreKeyEntity(
  @PrimaryKey
  @ColumnInfo(name = "key_id")
  val keyId: Int,
  @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
  val record: ByteArray,
  val timestamp: Long,
) {
  // Compares the record by content, not by array reference.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SignalKyberPreKeyEntity) return false
    return keyId == other.keyId && record.contentEquals(other.record) && timestamp == other.timestamp
  }

  /**
   * Mirrors equals: keyId seeds the result, then the record contents and timestamp are folded in
   * with multiplier 31, so entities that are equal by content hash alike.
   */
  override fun hashCode(): Int {
    var result = keyId
    result = result * 31 + record.contentHashCode()
    result = result * 31 + timestamp.hashCode()
    return result
  }
}
