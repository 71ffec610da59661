/*
 * Room entity for one accept receipt. The composite key of receiver, sender and direction lets a
 * pair hold one issued row and one received row at once. Equality and hashing treat the signature
 * bytes by content, so two entities read separately from the database compare equal.
 */
package com.jalrivan.app.receipts

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Both roles per (receiver, sender) pair: direction is either
 * 'issued' or 'received'.
 */
@Entity(tableName = "accept_receipts", primaryKeys = ["receiver_pub", "sender_pub", "direction"])
data class AcceptReceiptEntity(
    val receiver_pub: String,
    val sender_pub: String,
    val direction: String,
    val issued_at: Long,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val signature: ByteArray,
) {
    // Compares the signature by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AcceptReceiptEntity) return false
        return receiver_pub == other.receiver_pub &&
            sender_pub == other.sender_pub &&
            direction == other.direction &&
            issued_at == other.issued_at &&
            signature.contentEquals(other.signature)
    }

    /**
     * Fields are combined in the same order equals checks them, using multiplier 31. Hashing the
     * signature by content keeps equal entities hashing equally, as HashMap and HashSet require.
     */
    override fun hashCode(): Int {
        var result = receiver_pub.hashCode()
        result = 31 * result + sender_pub.hashCode()
        result = 31 * result + direction.hashCode()
        result = 31 * result + issued_at.hashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }
}
