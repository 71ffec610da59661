/*
 * Serializable claim receipt mapping invite id, owner and claimer keys, claim time and node
 * signature to snake_case JSON names. The overrides replace the data class defaults, which would
 * compare the ByteArray by reference.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Claim receipt for an invite. The `node_sig` bytes travel as base64.
 */
@Serializable
data class ClaimReceiptWire(
    @SerialName("invite_id") val inviteId: String,
    @SerialName("owner") val ownerPub: String,
    @SerialName("claimer") val claimerPub: String,
    @SerialName("claimed_at") val claimedAt: Long,
    @SerialName("node_sig")
    @Serializable(with = ByteArrayBase64Serializer::class)
    val nodeSig: ByteArray,
) {
    // The signature is compared and hashed by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null or any other type fails here, before a field is read.
        if (other !is ClaimReceiptWire) return false
        return inviteId == other.inviteId &&
            ownerPub == other.ownerPub &&
            claimerPub == other.claimerPub &&
            claimedAt == other.claimedAt &&
            nodeSig.contentEquals(other.nodeSig)
    }

    /**
     * Folds fields in equals order, multiplying by 31 each step, so equal receipts share a hash.
     */
    override fun hashCode(): Int {
        var result = inviteId.hashCode()
        result = 31 * result + ownerPub.hashCode()
        result = 31 * result + claimerPub.hashCode()
        result = 31 * result + claimedAt.hashCode()
        // Matches contentEquals in equals, so equal signature bytes always hash alike.
        result = 31 * result + nodeSig.contentHashCode()
        return result
    }
}
