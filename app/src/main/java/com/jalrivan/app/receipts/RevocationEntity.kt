package com.jalrivan.app.receipts

import androidx.room.Entity

/**
 * A signed revocation record: the revoker no longer accepts messages from the sender.
 *
 * @property revoker_pub The public key of the user who authored the revocation.
 * @property sender_pub The public key of the sender being blocked.
 * @property revoked_at The timestamp when the revocation was made.
 * @property signature The revoker's signature over the record.
 */
@Entity(tableName = "revocations", primaryKeys = ["revoker_pub", "sender_pub"])
data class RevocationEntity(
  val revoker_pub: String,
  val sender_pub: String,
  val revoked_at: Long,
  val signature: ByteArray,
) {
  // Compare the signature by content, not by array reference.
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is RevocationEntity) return false
    return revoker_pub == other.revoker_pub &&
      sender_pub == other.sender_pub &&
      revoked_at == other.revoked_at &&
      signature.contentEquals(other.signature)
  }

  /**
   * Uses the same four fields as equals, with contentHashCode for the array, so records equal by
   * content hash alike and work as keys in hash-based sets and maps.
   */
  override fun hashCode(): Int =
    ((revoker_pub.hashCode() * 31 + sender_pub.hashCode()) * 31 + revoked_at.hashCode()) * 31 +
      signature.contentHashCode()
}
