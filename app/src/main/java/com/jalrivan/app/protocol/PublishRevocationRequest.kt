/*
 * Serializable revocation request carrying revoker and sender keys under short wire names, a
 * revocation time that defaults to zero, and a signature written through
 * ByteArrayBase64Serializer.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublishRevocationRequest(
    @SerialName("revoker") val revokerPub: String,
    @SerialName("sender") val senderPub: String,
    @SerialName("revoked_at") val revokedAt: Long = 0,
    @Serializable(with = ByteArrayBase64Serializer::class) val sig: ByteArray,
) {
    // Equality compares the signature by content; revokedAt is not part of it.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublishRevocationRequest) return false
        return revokerPub == other.revokerPub && senderPub == other.senderPub && sig.contentEquals(other.sig)
    }

    /**
     * The hash mixes only the three fields equals checks, so requests differing only in revokedAt
     * hash alike.
     */
    override fun hashCode(): Int = (revokerPub.hashCode() * 31 + senderPub.hashCode()) * 31 + sig.contentHashCode()
}
