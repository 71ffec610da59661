/*
 * Defines the serializable JSON shape of a published pre-key bundle: identity key, signed pre-key,
 * signed Kyber pre-key and one-time pre-keys.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because oneTimePreKeys has a default, decoding still succeeds when one_time_prekeys is absent.
 */
@Serializable
data class PreKeyBundlePublication(
    @SerialName("identity_pub") val identityPub: String,
    @SerialName("signed_prekey") val signedPreKey: PreKeyEntry,
    @SerialName("signed_kyber_prekey") val signedKyberPreKey: SignedKyberPreKeyEntry,
    @SerialName("one_time_prekeys") val oneTimePreKeys: List<PreKeyEntry> = emptyList()
)
