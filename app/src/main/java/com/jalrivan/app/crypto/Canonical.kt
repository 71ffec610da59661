package com.jalrivan.app.crypto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

/**
 * Byte-exact canonicalizers. Each function returns the bytes that are
 * signed for a message; they are derived from the message's other fields.
 *
 * Base64 fields are decoded with the URL-safe decoder.
 */
object Canonical {

    private const val PUBKEY_LEN = 32
    /**
     * The URL-safe decoder rejects '+' and '/'. Trailing '=' padding is accepted but not required.
     */
    private val b64u = Base64.getUrlDecoder()

    /**
     * The layout is 32 + 32 + 8 + 16 = 88 bytes.
     */
    fun powInput(fromB64: String, toB64: String, ts: Long, nonce: ByteArray): ByteArray {
        require(nonce.size == 16) { "pow nonce len = ${nonce.size}, want 16" }
        return concat(
            decodePub(fromB64),
            decodePub(toB64),
            be64(ts),
            nonce,
        )
    }

    /**
     * The layout is 32 + 8 + 6 = 46 bytes. The trailing ASCII label keeps this message kind's
     * bytes distinct from the other kinds.
     */
    fun acceptInput(senderB64: String, issuedAt: Long): ByteArray =
        concat(
            decodePub(senderB64),
            be64(issuedAt),
            "accept".toByteArray(Charsets.UTF_8),
        )

    /**
     * The layout is 32 + 6 = 38 bytes.
     */
    fun revokeInput(senderB64: String): ByteArray =
        concat(decodePub(senderB64), "revoke".toByteArray(Charsets.UTF_8))

    /**
     * Bytes signed for an invite:
     * `invite_id || owner_peer_id || expiry || "invite"`.
     */
    fun inviteInput(
        inviteIDB64: String,
        ownerB64: String,
        expiry: Long,
    ): ByteArray = concat(
        decodeBytes(inviteIDB64, 16, "invite_id"),
        decodePub(ownerB64),
        be64(expiry),
        "invite".toByteArray(Charsets.UTF_8),
    )

    /**
     * Bytes signed by the claimer: `invite_id || owner_peer_id ||
     * claimer_peer_id || claimed_at || "claimed"`.
     */
    fun claimInput(
        inviteIDB64: String,
        ownerB64: String,
        claimerB64: String,
        claimedAt: Long,
    ): ByteArray = concat(
        decodeBytes(inviteIDB64, 16, "invite_id"),
        decodePub(ownerB64),
        decodePub(claimerB64),
        be64(claimedAt),
        "claimed".toByteArray(Charsets.UTF_8),
    )

    /**
     * Bytes signed for a QR invite:
     *
     *     owner_peer_id || token_id || expiry || "qr_invite"
     *
     * `tokenIDB64` is an 8-byte token; `expiry` is a big-endian 64-bit
     * timestamp.
     */
    fun qrInput(
        ownerB64: String,
        tokenIDB64: String,
        expiry: Long,
    ): ByteArray = concat(
        decodePub(ownerB64),
        decodeBytes(tokenIDB64, 8, "token_id"),
        be64(expiry),
        "qr_invite".toByteArray(Charsets.UTF_8),
    )

    private fun decodePub(b64: String): ByteArray {
        val raw = try {
            b64u.decode(b64)
        } catch (e: Exception) {
            // Decoder errors are rewrapped so that callers only ever see IllegalArgumentException,
            // with the field named in the message.
            throw IllegalArgumentException("bad pubkey b64: ${e.message}")
        }
        require(raw.size == PUBKEY_LEN) { "pubkey len = ${raw.size}, want $PUBKEY_LEN" }
        return raw
    }

    private fun decodeBytes(b64: String, wantLen: Int, field: String): ByteArray {
        val raw = try {
            b64u.decode(b64)
        } catch (e: Exception) {
            throw IllegalArgumentException("bad $field b64: ${e.message}")
        }
        require(raw.size == wantLen) { "$field len = ${raw.size}, want $wantLen" }
        return raw
    }

    /**
     * For example, 1 encodes as 00 00 00 00 00 00 00 01.
     */
    private fun be64(n: Long): ByteArray {
        val buf = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
        buf.putLong(n)
        return buf.array()
    }

    /**
     * Parts are joined with no separators or length prefixes. Boundaries are only unambiguous
     * because every field has a fixed length checked by decodePub or decodeBytes.
     */
    private fun concat(vararg parts: ByteArray): ByteArray {
        val total = parts.sumOf { it.size }
        val out = ByteArray(total)
        var off = 0
        for (part in parts) {
            System.arraycopy(part, 0, out, off, part.size)
            off += part.size
        }
        return out
    }
}
