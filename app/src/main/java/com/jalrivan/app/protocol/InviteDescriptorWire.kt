/*
 * Serializable invite descriptor with an id, owner key string, expiry and signature bytes, stored
 * under the names invite_id, owner, expiry and sig; the signature goes through
 * ByteArrayBase64Serializer. Equality and hashing are overridden because the generated versions
 * would compare the ByteArray by reference.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteDescriptorWire(
    @SerialName("invite_id") val inviteId: String,
    @SerialName("owner") val ownerPub: String,
    @SerialName("expiry") val expiry: Long,
    @SerialName("sig") @Serializable(with = ByteArrayBase64Serializer::class) val ownerSig: ByteArray,
) {
    // Signature bytes are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InviteDescriptorWire) return false
        return inviteId == other.inviteId && ownerPub == other.ownerPub &&
            expiry == other.expiry && ownerSig.contentEquals(other.ownerSig)
    }

    /**
     * Uses contentHashCode, so objects that equals treats as equal also hash equally.
     */
    override fun hashCode(): Int {
        var result = inviteId.hashCode()
        result = result * 31 + ownerPub.hashCode()
        result = result * 31 + expiry.hashCode()
        result = result * 31 + ownerSig.contentHashCode()
        return result
    }
}
