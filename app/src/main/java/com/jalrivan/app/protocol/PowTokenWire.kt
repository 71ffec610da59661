package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable

/**
 * Proof-of-work token for a first message: the sender and recipient pubkeys, the solver's
 * timestamp (seconds) and the 16-byte nonce found by HashcashSolver.
 */
@Serializable
data class PowTokenWire(
    val sender_pub: String,
    val recipient_pub: String,
    val ts: Long,
    @Serializable(with = ByteArrayBase64Serializer::class)
    val nonce: ByteArray,
) {
    // Compares the nonce by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PowTokenWire) return false
        return sender_pub == other.sender_pub && recipient_pub == other.recipient_pub &&
            ts == other.ts && nonce.contentEquals(other.nonce)
    }

    override fun hashCode(): Int {
        var result = sender_pub.hashCode()
        result = 31 * result + recipient_pub.hashCode()
        result = 31 * result + ts.hashCode()
        result = 31 * result + nonce.contentHashCode()
        return result
    }
}
