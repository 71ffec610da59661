package com.jalrivan.app.channels

import android.net.Uri
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object ChannelInviteCodec {
    data class Parsed(
        val channelId: String,
        val hnAddr: String,
        val inviterPub: String,
        val expMs: Long,
        val sigB64: String,
    )

    fun build(
        channelId: String,
        hnAddr: String,
        inviterPub: String,
        expMs: Long,
        signer: (ByteArray) -> ByteArray,
    ): String {
        /**
         * The signer receives exactly the bytes that verify later rebuilds, so the fields must
         * stay in sigPayload's order.
         */
        val sig = signer(sigPayload(channelId, hnAddr, inviterPub, expMs))
        val sigB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(sig)
        return Uri.Builder().scheme("mesh").authority("channel")
            .appendPath(channelId)
            .appendQueryParameter("hn", hnAddr)
            .appendQueryParameter("inviter", inviterPub)
            .appendQueryParameter("exp", expMs.toString())
            .appendQueryParameter("sig", sigB64)
            .build().toString()
    }

    /**
     * Returns null for an unparseable link, a wrong scheme or authority, or any missing field; a
     * non-null result is not yet checked for signature or expiry.
     */
    fun parse(uri: String): Parsed? {
        val parsedUri = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
        if (parsedUri.scheme != "mesh" || parsedUri.authority != "channel") return null
        val cid = parsedUri.pathSegments.firstOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        val hn = parsedUri.getQueryParameter("hn") ?: return null
        val inv = parsedUri.getQueryParameter("inviter") ?: return null
        val exp = parsedUri.getQueryParameter("exp")?.toLongOrNull() ?: return null
        val sig = parsedUri.getQueryParameter("sig") ?: return null
        return Parsed(cid, hn, inv, exp, sig)
    }

    fun verify(parsed: Parsed, nowMs: Long = System.currentTimeMillis()): Boolean {
        // A link is still accepted when nowMs equals expMs.
        if (nowMs > parsed.expMs) return false
        return verifyRaw(
            payload = sigPayload(parsed.channelId, parsed.hnAddr, parsed.inviterPub, parsed.expMs),
            sigB64 = parsed.sigB64, signerPubKeyB64 = parsed.inviterPub,
        )
    }

    /**
     * For example, channel abc, address h1, key K and expiry 1000 give the bytes of abc|h1|K|1000.
     */
    private fun sigPayload(channelId: String, hnAddr: String, inviterPub: String, expMs: Long): ByteArray =
        "$channelId|$hnAddr|$inviterPub|$expMs".toByteArray(Charsets.UTF_8)

    private fun verifyRaw(payload: ByteArray, sigB64: String, signerPubKeyB64: String): Boolean =
        runCatching {
            val sig = Base64.getUrlDecoder().decode(sigB64)
            val pub = Base64.getUrlDecoder().decode(signerPubKeyB64)
            // Ed25519 public keys are 32 bytes and signatures 64 bytes; any other size, or a
            // Base64 decode error caught by runCatching, yields false.
            if (pub.size != 32 || sig.size != 64) return@runCatching false
            val v = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(pub, 0)) }
            v.update(payload, 0, payload.size)
            v.verifySignature(sig)
        }.getOrDefault(false)
}
