package com.jalrivan.app.signal

import java.util.Base64
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey

/**
 * Per-device Signal identity key pair.
 */
class SignalIdentity private constructor(val identityKeyPair: IdentityKeyPair) {

    /** Serialized public key without its leading byte. */
    val identityPubBytes: ByteArray get() = identityKeyPair.publicKey.serialize().let {
        // Drop the leading key-type byte.
        it.copyOfRange(1, it.size)
    }

    /** Unpadded Base64-URL form of [identityPubBytes]. */
    val encodedIdentityPub: String get() =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(identityPubBytes)

    /**
     * Holds the whole key pair, private key included. fromBytes restores it.
     */
    fun serialize(): ByteArray = identityKeyPair.serialize()

    companion object {
        /** Generate a fresh identity. */
        fun generate(): SignalIdentity = SignalIdentity(IdentityKeyPair.generate())

        /** Round-trip from a serialized IdentityKeyPair. */
        fun fromBytes(bytes: ByteArray): SignalIdentity = SignalIdentity(IdentityKeyPair(bytes))

        /**
         * Deterministic identity derived from a 32-byte scalar. Treats the
         * scalar as a Curve25519 private key and wraps it in an IdentityKeyPair.
         */
        @Throws(Exception::class)
        fun fromDerivedScalar(scalar32: ByteArray): SignalIdentity {
            // Derivation is deterministic: the same 32-byte scalar always yields the same identity
            // key pair. Any other length is rejected before key construction.
            require(scalar32.size == 32) { "Curve25519 scalar must be 32 bytes" }
            val priv = ECPrivateKey(scalar32)
            // The public half is computed from the scalar rather than supplied, so the pair is
            // always consistent.
            val pub = priv.getPublicKey()
            val pair = IdentityKeyPair(IdentityKey(pub), priv)
            return SignalIdentity(pair)
        }
    }
}
