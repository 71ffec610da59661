/*
 * Holds a pre-key bundle reply, mapping the snake_case wire names onto Kotlin properties.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except found has a default, so input that omits them decodes to null or zero.
 */
@Serializable
data class PreKeyBundleResponse(
    val found: Boolean,
    @SerialName("identity_pub") val identityPub: String? = null,
    @SerialName("signed_prekey") val signedPreKey: PreKeyEntry? = null,
    @SerialName("signed_kyber_prekey") val signedKyberPreKey: SignedKyberPreKeyEntry? = null,
    @SerialName("one_time_prekey") val oneTimePreKey: PreKeyEntry? = null,
    @SerialName("remaining_one_time") val remainingOneTime: Int = 0,
)
