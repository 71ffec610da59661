/*
 * Pairs a numeric key id with a byte blob that is serialized through ByteArrayBase64Serializer,
 * and gives the pair value equality over the blob's contents.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreKeyEntry(
    @SerialName("key_id") val keyId: Int,
    @Serializable(with = ByteArrayBase64Serializer::class) val blob: ByteArray,
) {
    // The blob is compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PreKeyEntry) return false
        return keyId == other.keyId && blob.contentEquals(other.blob)
    }

    /**
     * Mixes both fields so that entries equal by equals hash alike; keyId 2 with a blob hash of 5
     * gives 67.
     */
    override fun hashCode(): Int = keyId * 31 + blob.contentHashCode()
}
