package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Signed Kyber prekey entry; key and signature bytes travel as base64. */
@Serializable
data class SignedKyberPreKeyEntry(
    @SerialName("key_id") val keyId: Int,
    @SerialName("public_key") @Serializable(with = ByteArrayBase64Serializer::class) val publicKey: ByteArray,
    @Serializable(with = ByteArrayBase64Serializer::class) val signature: ByteArray,
) {
    // Arrays are compared and hashed by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignedKyberPreKeyEntry) return false
        // Key ids are compared first, so a mismatch skips both array scans.
        return keyId == other.keyId &&
            publicKey.contentEquals(other.publicKey) &&
            signature.contentEquals(other.signature)
    }

    /**
     * Uses the same three fields as equals, so equal entries always hash alike and behave
     * correctly as map or set keys.
     */
    override fun hashCode(): Int =
        (keyId * 31 + publicKey.contentHashCode()) * 31 + signature.contentHashCode()
}
