/*
 * Packs a backup payload by deflating it at best compression, sealing it with ChaCha20-Poly1305
 * under a 32-byte key and a fresh random 12-byte nonce, and prefixing the version byte and nonce.
 * Decryption runs the same steps in reverse: it checks sizes and version, opens the AEAD with the
 * owner-bound AAD, then inflates. Every decryption failure yields null rather than an exception.
 * The only shared state is the SecureRandom used for nonces.
 */
package com.jalrivan.app.crypto

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * On-wire format for a backup blob:
 *
 *   [0]            version  (uint8 = 1)
 *   [1..13)        nonce    (12 bytes, random per blob)
 *   [13..end)      ciphertext || tag (ChaCha20-Poly1305 mode)
 *
 * The plaintext is zlib-deflated; the AEAD then encrypts the deflated
 * bytes. AAD is a fixed prefix plus `owner_pub`, so a blob only
 * decrypts for the identity it was made for.
 */
object BackupBlobCodec {

    private const val VERSION_BYTE: Byte = 1
    private const val NONCE_LEN = 12
    private const val TAG_LEN = 16
    private val AAD_PREFIX = "jalrivan/backup/v1".toByteArray(Charsets.UTF_8)

    private val rng = SecureRandom()

    fun encrypt(backupKey: ByteArray, ownerPub: ByteArray, plaintext: ByteArray): ByteArray {
        // Unlike decrypt, which returns null, bad key or owner sizes here throw
        // IllegalArgumentException.
        require(backupKey.size == 32) { "backupKey must be 32 bytes" }
        require(ownerPub.size == 32) { "ownerPub must be 32 bytes" }

        val deflated = deflate(plaintext)

        val nonce = ByteArray(NONCE_LEN).also { rng.nextBytes(it) }
        val aad = AAD_PREFIX + ownerPub
        val ct = aead(backupKey, nonce, aad, deflated, encrypt = true)

        // The result length is 1 + 12 + deflated.size + 16. For example, 100 deflated bytes give a
        // 129-byte blob.
        return byteArrayOf(VERSION_BYTE) + nonce + ct
    }

    fun decrypt(backupKey: ByteArray, ownerPub: ByteArray, blob: ByteArray): ByteArray? {
        if (backupKey.size != 32 || ownerPub.size != 32) return null

        // The 29-byte minimum is version, nonce and a bare 16-byte tag, which is the encryption of
        // an empty deflated stream.
        if (blob.size < 1 + NONCE_LEN + TAG_LEN) return null
        if (blob[0] != VERSION_BYTE) return null

        val nonce = blob.copyOfRange(1, 1 + NONCE_LEN)
        val ct = blob.copyOfRange(1 + NONCE_LEN, blob.size)
        // The AAD must match the one built in encrypt byte for byte, or doFinal rejects the tag.
        val aad = AAD_PREFIX + ownerPub

        val deflated = try {
            aead(backupKey, nonce, aad, ct, encrypt = false)
        } catch (_: Throwable) {
            // Tag mismatch or short input.
            return null
        }
        return try {
            inflate(deflated)
        } catch (_: Throwable) {
            null
        }
    }

    private fun aead(
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        input: ByteArray,
        encrypt: Boolean,
    ): ByteArray {
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, ParametersWithIV(KeyParameter(key), nonce))
        cipher.processAADBytes(aad, 0, aad.size)
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n1 = cipher.processBytes(input, 0, input.size, out, 0)
        val n2 = cipher.doFinal(out, n1)
        // The result is trimmed only when fewer bytes were written than getOutputSize reserved.
        return if (n1 + n2 == out.size) out else out.copyOf(n1 + n2)
    }

    private fun deflate(data: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(data)
        // finish() must come before the loop, or finished() never turns true and the loop does not
        // end. Each pass drains at most 1024 bytes.
        deflater.finish()
        val buf = ByteArray(1024)
        val out = ByteArrayOutputStream()
        while (!deflater.finished()) {
            val n = deflater.deflate(buf)
            out.write(buf, 0, n)
        }
        deflater.end()
        return out.toByteArray()
    }

    private fun inflate(data: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(data)
        val buf = ByteArray(1024)
        val out = ByteArrayOutputStream()
        while (!inflater.finished()) {
            val n = inflater.inflate(buf)
            // Stops when no progress is possible, so truncated input returns partial output
            // instead of spinning forever.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
            out.write(buf, 0, n)
        }
        inflater.end()
        return out.toByteArray()
    }
}
