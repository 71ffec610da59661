/*
 * Encrypts a message to an X25519 public key so that only the matching private key can open it.
 * seal makes a one-time key pair, agrees a shared secret with the recipient key, turns that secret
 * into a ChaCha20-Poly1305 key through deriveKey, and puts the ephemeral public key and the nonce
 * in front of the output. open splits the box at the same offsets and repeats the agreement from
 * the recipient private key and the ephemeral public key. This gives the same secret, and
 * therefore the same key, for decryption.
 */
package com.jalrivan.app.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Anonymous sealed-box: X25519 ephemeral DH + HKDF-SHA256 + ChaCha20-Poly1305.
 *
 * Format: ephPub(32) || nonce(12) || ciphertext+tag
 */
object SealedMessage {

    /**
     * Binds derived keys to this box format. Sealing and opening must use the same string, or no
     * box will open.
     */
    private val HKDF_INFO = "jalrivan-sealed-box-v1".toByteArray(Charsets.UTF_8)

    private fun deriveKey(sharedSecret: ByteArray): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // A null salt makes HKDF use a zero-filled salt of the hash length, as RFC 5869 defines.
        hkdf.init(HKDFParameters(sharedSecret, null, HKDF_INFO))
        val key = ByteArray(32)
        hkdf.generateBytes(key, 0, 32)
        return key
    }

    /**
     * Seal [plaintext] so only the holder of [recipientPublicKeyBytes] can read it.
     * Returns ephPub(32) || nonce(12) || ciphertext+tag.
     */
    @Throws(InvalidCipherTextException::class)
    fun seal(recipientPublicKeyBytes: ByteArray, plaintext: ByteArray): ByteArray {
        val rng = SecureRandom()

        val ephGen = X25519KeyPairGenerator()
        ephGen.init(X25519KeyGenerationParameters(rng))
        val ephKP = ephGen.generateKeyPair()
        val ephPriv = ephKP.private as X25519PrivateKeyParameters
        // The ephemeral private key stays local to this call, so even the sender cannot reopen the
        // box afterwards.
        val ephPub  = ephKP.public  as X25519PublicKeyParameters

        val agreement = X25519Agreement()
        agreement.init(ephPriv)
        val sharedSecret = ByteArray(agreement.agreementSize)
        // Reads the recipient key from offset 0, so the array must hold at least 32 bytes.
        agreement.calculateAgreement(X25519PublicKeyParameters(recipientPublicKeyBytes, 0), sharedSecret, 0)

        val key = deriveKey(sharedSecret)
        val nonce = ByteArray(12)
        rng.nextBytes(nonce)

        val cipher = ChaCha20Poly1305()
        // A 128-bit tag, which is the 16 bytes counted in open's minimum length check.
        val param = AEADParameters(KeyParameter(key), 128, nonce)
        cipher.init(true, param)
        val ciphertext = ByteArray(cipher.getOutputSize(plaintext.size))
        val len = cipher.processBytes(plaintext, 0, plaintext.size, ciphertext, 0)
        cipher.doFinal(ciphertext, len)

        // This order must match the fixed offsets 0, 32 and 44 that open uses.
        return ephPub.encoded + nonce + ciphertext
    }

    /**
     * Open a sealed box using [recipientPrivateKeyBytes].
     * Returns plaintext, or null if authentication fails (wrong key / tampered).
     */
    fun open(recipientPrivateKeyBytes: ByteArray, sealedBox: ByteArray): ByteArray? {
        // 60 bytes is the smallest valid box: a 32-byte key, a 12-byte nonce and a 16-byte tag
        // around an empty plaintext.
        if (sealedBox.size < 32 + 12 + 16) return null
        val ephPubBytes = sealedBox.copyOfRange(0, 32)
        val nonce       = sealedBox.copyOfRange(32, 44)
        val ciphertext  = sealedBox.copyOfRange(44, sealedBox.size)

        return try {
            val agreement = X25519Agreement()
            agreement.init(X25519PrivateKeyParameters(recipientPrivateKeyBytes, 0))
            val sharedSecret = ByteArray(agreement.agreementSize)
            agreement.calculateAgreement(X25519PublicKeyParameters(ephPubBytes, 0), sharedSecret, 0)

            val key = deriveKey(sharedSecret)
            val cipher = ChaCha20Poly1305()
            val param = AEADParameters(KeyParameter(key), 128, nonce)
            cipher.init(false, param)
            val plaintext = ByteArray(cipher.getOutputSize(ciphertext.size))
            val len = cipher.processBytes(ciphertext, 0, ciphertext.size, plaintext, 0)
            // doFinal verifies the tag and throws on a mismatch. Otherwise, its count plus len
            // trims the buffer to the real plaintext length.
            plaintext.copyOf(len + cipher.doFinal(plaintext, len))
        } catch (e: Exception) {
            // Any failure, whether a tag mismatch or malformed key bytes, becomes null, so callers
            // cannot tell the causes apart.
            null
        }
    }
}
