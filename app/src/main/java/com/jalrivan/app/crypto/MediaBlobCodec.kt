/*
 * Encrypts and decrypts media with ChaCha20-Poly1305. The MIME type and the declared size are
 * bound into the authenticated data, so a blob opens only with the same values it was sealed with.
 * encrypt and decrypt share aad and aead, which keeps the AAD identical on both sides, and decrypt
 * turns every failure into null.
 */
package com.jalrivan.app.crypto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlin.text.Charsets
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Encrypt / decrypt media blobs.
 *
 * Blob format:
 *   [version 1 byte = 0x01] [12-byte nonce] [ChaCha20-Poly1305 ciphertext]
 *
 * AAD = "jalrivan/media/v1" || utf8(mimeType) || u64_be(sizeBytes)
 */
object MediaBlobCodec {

    private const val VERSION_BYTE: Byte = 0x01
    private const val NONCE_LEN = 12
    /**
     * The tag length sets the minimum blob size at 1 + 12 + 16 = 29 bytes, which is exactly what
     * an empty plaintext produces.
     */
    private const val TAG_LEN = 16
    private val AAD_PREFIX = "jalrivan/media/v1".toByteArray(Charsets.UTF_8)
    private val rng = SecureRandom()

    fun encrypt(key: ByteArray, plaintext: ByteArray, mimeType: String, sizeBytes: Long): ByteArray {
        require(key.size == 32) { "key must be 32 bytes" }
        // Each call uses a fresh random nonce; a 100-byte plaintext gives a blob of 1 + 12 + 100 +
        // 16 = 129 bytes.
        val nonce = ByteArray(NONCE_LEN).also(rng::nextBytes)
        val ct = aead(key, nonce, aad(mimeType, sizeBytes), plaintext, encrypt = true)
        return byteArrayOf(VERSION_BYTE) + nonce + ct
    }

    fun decrypt(key: ByteArray, blob: ByteArray, mimeType: String, sizeBytes: Long): ByteArray? {
        if (key.size != 32) return null
        if (blob.size < 1 + NONCE_LEN + TAG_LEN) return null
        if (blob[0] != VERSION_BYTE) return null
        val nonce = blob.copyOfRange(1, 1 + NONCE_LEN)
        val ct = blob.copyOfRange(1 + NONCE_LEN, blob.size)
        return try {
            // A wrong key, a changed MIME type or size, or altered bytes fail the tag check in
            // doFinal and come back as null.
            aead(key, nonce, aad(mimeType, sizeBytes), ct, encrypt = false)
        } catch (_: Throwable) { null }
    }

    private fun aad(mimeType: String, sizeBytes: Long): ByteArray {
        val mt = mimeType.toByteArray(Charsets.UTF_8)
        val sz = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(sizeBytes).array()
        return AAD_PREFIX + mt + sz
    }

    private fun aead(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray, encrypt: Boolean): ByteArray {
        val aead = ChaCha20Poly1305()
        aead.init(encrypt, ParametersWithIV(KeyParameter(key), nonce))
        aead.processAADBytes(aad, 0, aad.size)
        val out = ByteArray(aead.getOutputSize(input.size))
        val n1 = aead.processBytes(input, 0, input.size, out, 0)
        val n2 = aead.doFinal(out, n1)
        val total = n1 + n2
        // Trims the buffer when the cipher wrote fewer bytes than getOutputSize reserved.
        return if (total == out.size) out else out.copyOf(total)
    }
}
