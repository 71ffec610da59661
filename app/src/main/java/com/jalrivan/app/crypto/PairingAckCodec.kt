package com.jalrivan.app.crypto

import com.jalrivan.app.model.PairingAck
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.text.Charsets

/**
 * PairingAck: Ed25519 signatures over (sessionId || unix_be64).
 *
 * Message buffer layout:
 *   "jalrivan/pair-ack/v1"  (domain, UTF-8)
 *   || sessionId            (ASCII bytes, no length prefix)
 *   || timestamp            (u64 big-endian)
 *
 * Returns false on any verification failure.
 */
object PairingAckCodec {

    private val DOMAIN = "jalrivan/pair-ack/v1".toByteArray(Charsets.UTF_8)

    /**
     * Sign the pairing-ack message.
     *
     * @param key        responder identity key (long-term Ed25519)
     * @param sessionId  the session ID to sign
     * @param timestamp  timestamp included in the signed message
     */
    fun sign(key: IdentityKey, sessionId: String, timestamp: Long): PairingAck {
        // The signature covers only sessionId and timestamp, and both travel in the ack unchanged.
        val message = buf(sessionId, timestamp)
        val sig = key.sign(message)
        return PairingAck(
            sessionId = sessionId,
            timestamp = timestamp,
            signatureB64 = Base64.getEncoder().encodeToString(sig),
        )
    }

    /**
     * Verify a PairingAck signature.
     *
     * @param pubKeyBytes   32-byte Ed25519 public key of the responder
     * @param sessionId     must match the sessionId in the ack
     * @param timestamp     must match the timestamp in the ack
     * @param signatureB64  base64 (standard) 64-byte Ed25519 signature
     * @return true iff the signature is valid
     */
    fun verify(
        pubKeyBytes: ByteArray,
        sessionId: String,
        timestamp: Long,
        signatureB64: String,
    ): Boolean {
        // Malformed base64 returns false rather than throwing.
        val sig = try {
            Base64.getDecoder().decode(signatureB64)
        } catch (_: Exception) {
            return false
        }
        val message = buf(sessionId, timestamp)
        // Wrong key length, wrong signature length, or a mismatched sessionId or timestamp all
        // yield false.
        return IdentityKey.verify(pubKeyBytes, message, sig)
    }

    private fun buf(sessionId: String, timestamp: Long): ByteArray {
        // Characters outside US-ASCII are replaced during encoding. Signer and verifier must pass
        // the same string.
        val sessionIdBytes = sessionId.toByteArray(Charsets.US_ASCII)
        // The domain is 20 bytes, so sessionId "abc" gives 20 + 3 + 8 = 31 bytes.
        val totalLen = DOMAIN.size + sessionIdBytes.size + 8
        val buf = ByteBuffer.allocate(totalLen).order(ByteOrder.BIG_ENDIAN)
        buf.put(DOMAIN)
        buf.put(sessionIdBytes)
        buf.putLong(timestamp)
        // The buffer is allocated at exactly totalLen, so array() returns exactly the message
        // bytes.
        return buf.array()
    }
}
