package com.jalrivan.app.protocol

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Client → server auth response.
 */
@Serializable
data class AuthResponse(
    @SerialName("pubkey") val pubKey: String,
    @SerialName("device_id") val deviceId: String,
    val nonce: String,
    @SerialName("sig") @Serializable(with = ByteArrayBase64Serializer::class) val signature: ByteArray,
) {
    // Equality and hash depend on the public key alone.
    override fun equals(other: Any?): Boolean =
        other is AuthResponse && pubKey == other.pubKey

    /**
     * Matches equals on pubKey alone, so responses differing only in device, nonce or signature
     * share one set or map entry.
     */
    override fun hashCode(): Int = pubKey.hashCode()
}
