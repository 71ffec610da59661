package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Signed receipt by which a receiver accepts from a sender.
 */
@Serializable
data class AcceptReceiptWire(
    /** Public key of the receiver. */
    @SerialName("receiver") val receiverPub: String,
    /** Public key of the sender the receiver is accepting from. */
    @SerialName("sender")   val senderPub:   String,
    @SerialName("issued_at") val issuedAt:    Long,
    @SerialName("sig") @Serializable(with = ByteArrayBase64Serializer::class)
    val signature: ByteArray,
) {
    // Compares the signature by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AcceptReceiptWire) return false
        // The signature is checked last because contentEquals walks every byte, so cheaper field
        // mismatches return first.
        return receiverPub == other.receiverPub && senderPub == other.senderPub &&
            issuedAt == other.issuedAt && signature.contentEquals(other.signature)
    }

    /**
     * Hashes exactly the fields equals compares, with the signature by content, so two decoded
     * copies of one receipt share a hash.
     */
    override fun hashCode(): Int {
        var result = receiverPub.hashCode()
        result = 31 * result + senderPub.hashCode()
        result = 31 * result + issuedAt.hashCode()
        result = 31 * result + signature.contentHashCode()
        return result
    }
}
