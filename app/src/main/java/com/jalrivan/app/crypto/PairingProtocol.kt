/*
 * Turns a shared pairing code into a session identifier and a 32-byte channel key, then encrypts
 * and decrypts messages under that key with ChaCha20-Poly1305. sessionId and channelKey are
 * deterministic, so two peers holding the same code reach the same id and key without any
 * exchange. encrypt takes a fresh nonce from the shared SecureRandom and returns it separately, so
 * the caller must send the nonce and the ciphertext together for decrypt to work.
 */
package com.jalrivan.app.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

object PairingProtocol {

    /**
     * Salt and info feed hkdfSha256, and changing either one changes every derived key, so both
     * peers must use the same values.
     */
    private const val CHANNEL_KEY_INFO = "channel_key"
    private const val CHANNEL_KEY_SALT = "jalrivan-pairing-v1"
    private val random = SecureRandom()

    /** Hex-encoded first 16 bytes of the SHA-256 digest of the pairing code. */
    fun sessionId(code: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.US_ASCII))
        // Masking with 0xFF keeps negative bytes as two hex digits: byte -1 gives "ff", and 16
        // bytes give 32 characters.
        return digest.copyOfRange(0, 16).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /** Derive a 32-byte symmetric channel key from the pairing code using HKDF-SHA256. */
    fun channelKey(code: String): ByteArray = hkdfSha256(
        ikm = code.toByteArray(Charsets.US_ASCII),
        salt = CHANNEL_KEY_SALT.toByteArray(Charsets.US_ASCII),
        info = CHANNEL_KEY_INFO.toByteArray(Charsets.US_ASCII),
        length = 32,
    )

    /**
     * Encrypt [plaintext] with ChaCha20-Poly1305 using [key] (32 bytes).
     * Returns a pair of (nonce: ByteArray(12), ciphertext: ByteArray).
     */
    fun encrypt(key: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        require(key.size == 32) { "channel key must be 32 bytes" }
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = ChaCha20Poly1305()
        val params = ParametersWithIV(KeyParameter(key), nonce)
        cipher.init(true, params)
        // Room for the plaintext plus the 16-byte tag: 5 plaintext bytes need 21.
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        var n = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, n)
        return Pair(nonce, out)
    }

    /**
     * Decrypt [ciphertext] that was encrypted by the other peer using [key] and [nonce].
     * Throws [org.bouncycastle.crypto.InvalidCipherTextException] if tag is wrong.
     */
    @Throws(InvalidCipherTextException::class)
    fun decrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray): ByteArray {
        require(key.size == 32) { "channel key must be 32 bytes" }
        require(nonce.size == 12) { "nonce must be 12 bytes" }
        val cipher = ChaCha20Poly1305()
        val params = ParametersWithIV(KeyParameter(key), nonce)
        cipher.init(false, params)
        // When decrypting, the size leaves out the 16-byte tag, so 21 input bytes give room for 5.
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        var n = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
        // doFinal checks the tag and throws on a mismatch, so altered input never returns
        // plaintext.
        n += cipher.doFinal(out, n)
        return out.copyOfRange(0, n)
    }

    /**
     * Extract keys an HMAC with the salt over the code to get a PRK. Expand then chains blocks
     * T(i) = HMAC(PRK, T(i-1) || info || i).
     */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")

        // Extract
        mac.init(SecretKeySpec(salt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)

        // Expand
        val okm = ByteArray(length)
        var t = ByteArray(0)
        var written = 0
        var blockIndex = 1

        while (written < length) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t)
            mac.update(info)
            // The counter is one byte starting at 1. For the 32-byte key, one 32-byte HMAC block
            // fills the output, so the loop runs once.
            mac.update(byteArrayOf(blockIndex.toByte()))
            t = mac.doFinal()
            val toCopy = minOf(t.size, length - written)
            t.copyInto(okm, written, 0, toCopy)
            written += toCopy
            blockIndex++
        }
        return okm
    }
}
