package com.jalrivan.app.channels

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Codec + signature primitives for [ChannelState].
 *
 *   Ed25519 signature = base64url (unpadded) of the raw 64 bytes over the
 *                       canonical JSON bytes.
 *   Channel ID        = base64url(sha256(creatorPubKey + "|" + createdAtMs))
 *
 * Encoding uses [kotlinx.serialization] JSON. Canonical form = the struct
 * fields serialized in declaration order with `encodeDefaults = true`,
 * `explicitNulls = false`, no whitespace.
 */
object ChannelStateCodec {

    private val json = Json {
        encodeDefaults = true
        prettyPrint = false
        // A null avatarRef is left out of the output entirely, not written as null, so it is
        // absent from the signed bytes.
        explicitNulls = false
    }

    fun canonicalJson(state: ChannelState): String =
        json.encodeToString(ChannelState.serializer(), state)

    /** Parse a snapshot from a JSON string. */
    fun parse(jsonStr: String): ChannelState =
        json.decodeFromString(ChannelState.serializer(), jsonStr)

    /**
     * Sign over canonical bytes. Caller hands in a `signer` lambda so the
     * codec stays free of any keystore dependency. Returns the base64url
     * (unpadded) signature string.
     */
    fun sign(state: ChannelState, signer: (ByteArray) -> ByteArray): String {
        val canonical = canonicalJson(state).toByteArray(Charsets.UTF_8)
        return base64UrlNoPad(signer(canonical))
    }

    /**
     * Verify a base64url signature over a JSON snapshot string.
     *
     * Returns `false` (not throw) on any decoding / verification
     * failure — caller treats that as "do not render as signed".
     */
    fun verify(snapshotJson: String, sigB64: String, signerPubKeyB64: String): Boolean {
        // The signature covers the string's UTF-8 bytes as given, with no re-encoding, so it only
        // verifies if the string is byte-identical to the canonicalJson output that was signed.
        val canon = snapshotJson.toByteArray(Charsets.UTF_8)
        return verifyRaw(canon, sigB64, signerPubKeyB64)
    }

    /**
     * Same as [verify] but skips the UTF-8 encoding step — for callers
     * that already have the payload bytes.
     */
    fun verifyRaw(payload: ByteArray, sigB64: String, signerPubKeyB64: String): Boolean = try {
        val sig = Base64.getUrlDecoder().decode(sigB64)
        val pub = Base64.getUrlDecoder().decode(signerPubKeyB64)
        // Ed25519 public keys are 32 bytes and signatures 64 bytes; any other length is rejected
        // here rather than passed to the signer.
        if (pub.size != 32 || sig.size != 64) {
            false
        } else {
            val pubParams = Ed25519PublicKeyParameters(pub, 0)
            val v = Ed25519Signer()
            v.init(false, pubParams)
            v.update(payload, 0, payload.size)
            v.verifySignature(sig)
        }
    } catch (_: Throwable) {
        false
    }

    /** channel_id = base64url(sha256(creatorPubKey + "|" + createdAtMs)). */
    fun deriveChannelId(creatorPubKey: String, createdAtMs: Long): String {
        // For example, key "k" and 42 give "k|42". The 32-byte digest encodes to a 43-character
        // id.
        val material = (creatorPubKey + "|" + createdAtMs).toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(material)
        return base64UrlNoPad(digest)
    }

    private fun base64UrlNoPad(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
