/*
 * Defines the Room row for signal_identities, one row per remote public key. Each row holds the
 * identity key bytes, a verified flag, and first-seen and last-changed times. Because identityKey
 * is a ByteArray, equals and hashCode are written out so that two rows with equal key bytes
 * compare and hash as equal.
 */
package com.jalrivan.app.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signal_identities")
data class SignalIdentityEntity(
  @PrimaryKey
  @ColumnInfo(name = "remote_pubkey")
  val remotePubkey: String,
  @ColumnInfo(name = "identity_key", typeAffinity = ColumnInfo.BLOB)
  val identityKey: ByteArray,
  val verified: Boolean,
  @ColumnInfo(name = "first_seen_at")
  val firstSeenAt: Long,
  @ColumnInfo(name = "last_changed_at")
  val lastChangedAt: Long,
) {
  // Compares the identity key by content, not by array reference.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SignalIdentityEntity) return false
    return remotePubkey == other.remotePubkey && identityKey.contentEquals(other.identityKey) &&
      verified == other.verified && firstSeenAt == other.firstSeenAt &&
      lastChangedAt == other.lastChangedAt
  }

  /**
   * Folds the same five fields that equals checks, using multiplier 31 and contentHashCode for the
   * key, so entities that are equal by content get equal hashes.
   */
  override fun hashCode(): Int {
    var result = remotePubkey.hashCode()
    result = result * 31 + identityKey.contentHashCode()
    result = result * 31 + verified.hashCode()
    result = result * 31 + firstSeenAt.hashCode()
    result = result * 31 + lastChangedAt.hashCode()
    return result
  }
}
