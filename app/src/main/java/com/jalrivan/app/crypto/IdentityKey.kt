/*
 * Holds an Ed25519 keypair as raw byte arrays, created either from fresh randomness or from a
 * given private key, and wraps BouncyCastle to sign and verify. Public keys travel as base64url
 * text: encodedPublicKey produces it without padding, and decodePublicKey reads that form back and
 * rejects any length but 32 bytes.
 */
package com.jalrivan.app.crypto

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Ed25519 identity keypair.
 */
class IdentityKey private constructor(
    private val _privateKeyBytes: ByteArray,
    private val _publicKeyBytes: ByteArray,
) {
    /**
     * The getters hand out copies, so callers cannot alter the stored key bytes.
     */
    val privateKeyBytes: ByteArray get() = _privateKeyBytes.copyOf()
    val publicKeyBytes: ByteArray get() = _publicKeyBytes.copyOf()

    companion object {
        fun generate(): IdentityKey {
            val generator = Ed25519KeyPairGenerator()
            generator.init(Ed25519KeyGenerationParameters(SecureRandom()))
            val keyPair = generator.generateKeyPair()
            val priv = (keyPair.private as Ed25519PrivateKeyParameters).encoded
            val pub = (keyPair.public as Ed25519PublicKeyParameters).encoded
            return IdentityKey(priv, pub)
        }

        /**
         * Reconstruct an IdentityKey from 32-byte raw Ed25519 private key bytes.
         */
        fun fromPrivateKeyBytes(privBytes: ByteArray): IdentityKey {
            // BouncyCastle reads 32 bytes from offset 0 and throws if the array is shorter; the
            // public key is derived here rather than supplied, so it always matches the private
            // key.
            val priv = Ed25519PrivateKeyParameters(privBytes, 0)
            val pub = priv.generatePublicKey().encoded
            return IdentityKey(privBytes.copyOf(), pub)
        }

        /**
         * Verify an Ed25519 signature over [message] using [publicKeyBytes] (32 bytes).
         * Returns false on any format or verification error.
         */
        fun verify(publicKeyBytes: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
            // Every exception, including one from a public key of the wrong length, ends as false
            // instead of propagating.
            return try {
                val key = Ed25519PublicKeyParameters(publicKeyBytes, 0)
                val signer = Ed25519Signer()
                signer.init(false, key)
                signer.update(message, 0, message.size)
                signer.verifySignature(signature)
            } catch (_: Exception) {
                false
            }
        }

        /** Decode a base64url encoded 32-byte Ed25519 public key. */
        fun decodePublicKey(encoded: String): ByteArray {
            val bytes = Base64.getUrlDecoder().decode(encoded)
            // Throws IllegalArgumentException on a bad length, and the decoder throws it too for
            // characters outside the URL-safe alphabet; a 32-byte key encodes to 43 characters.
            require(bytes.size == 32) { "Expected 32-byte Ed25519 public key, got ${bytes.size}" }
            return bytes
        }
    }

    /** Sign [message] with this Ed25519 private key. Returns 64-byte signature. */
    fun sign(message: ByteArray): ByteArray {
        // A new signer is built for each call, so no state carries over between signatures.
        val key = Ed25519PrivateKeyParameters(_privateKeyBytes, 0)
        val signer = Ed25519Signer()
        signer.init(true, key)
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    /** Base64-URL (no padding) encoded public key. */
    fun encodedPublicKey(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(_publicKeyBytes)
}
