/*
 * Holds a signed invite token (owner key, tid, expiry, sig) for kotlinx.serialization, writing
 * ownerPub under the name "owner" and sig through ByteArrayBase64Serializer.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Token portable de invite. */
@Serializable
data class QrInviteTokenWire(
    @SerialName("owner") val ownerPub: String,
    val tid: String,
    val expiry: Long,
    @Serializable(with = ByteArrayBase64Serializer::class) val sig: ByteArray,
) {
    // A assinatura é comparada pelo conteúdo, não pela referência do array.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QrInviteTokenWire) return false
        return ownerPub == other.ownerPub && tid == other.tid &&
            expiry == other.expiry && sig.contentEquals(other.sig)
    }

    /**
     * Combines all four fields with multiplier 31, using the signature's content hash so tokens
     * that are equal by content hash alike.
     */
    override fun hashCode(): Int =
        ((ownerPub.hashCode() * 31 + tid.hashCode()) * 31 + expiry.hashCode()) * 31 + sig.contentHashCode()
}
