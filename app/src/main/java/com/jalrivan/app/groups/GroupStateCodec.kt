package com.jalrivan.app.groups

import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.Json
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object GroupStateCodec {
    /**
     * encodeDefaults keeps open_join in the output even when false, so an explicit false and an
     * absent flag encode to the same signed bytes.
     */
    private val json = Json { encodeDefaults = true; prettyPrint = false; explicitNulls = false }

    /** Deterministic JSON of a GroupState. Fields serialise in declaration order; no prettifying. */
    fun canonicalJson(state: GroupState): String =
        json.encodeToString(GroupState.serializer(), state)

    fun parse(canonical: String): GroupState =
        json.decodeFromString(GroupState.serializer(), canonical)

    /** Sign the canonical JSON of `state` with the supplied detached signer. Returns base64-url sig. */
    fun sign(state: GroupState, signer: (ByteArray) -> ByteArray): String {
        val payload = canonicalJson(state).toByteArray(Charsets.UTF_8)
        return base64UrlNoPad(signer(payload))
    }

    /**
     * Verify `sigB64` is a valid Ed25519 signature of `canonicalJson` by the holder of
     * `signerPubKeyB64`. Returns false on any decode/verify error — never throws.
     */
    fun verify(canonicalJson: String, sigB64: String, signerPubKeyB64: String): Boolean {
        val payload = canonicalJson.toByteArray(Charsets.UTF_8)
        return verifyRaw(payload, sigB64, signerPubKeyB64)
    }

    /** Verify `sigB64` is a valid Ed25519 signature of `payload` by `signerPubKeyB64`. Never throws. */
    fun verifyRaw(payload: ByteArray, sigB64: String, signerPubKeyB64: String): Boolean = try {
        // The URL decoder also accepts the unpadded form that sign produces.
        val sig = Base64.getUrlDecoder().decode(sigB64)
        val pk = Base64.getUrlDecoder().decode(signerPubKeyB64)
        // Ed25519 public keys are 32 bytes and signatures 64; any other size is rejected here
        // before a verifier is built.
        if (pk.size != 32 || sig.size != 64) false
        else {
            val v = Ed25519Signer()
            v.init(false, Ed25519PublicKeyParameters(pk, 0))
            v.update(payload, 0, payload.size)
            v.verifySignature(sig)
        }
    } catch (e: Throwable) { false }

    /**
     * group_id = base64-url(SHA256(creator_pub_key || "|" || String(created_at_ms)))
     */
    fun deriveGroupId(creatorPubKey: String, createdAtMs: Long): String {
        // SHA-256 yields 32 bytes, which encode unpadded to 43 URL-safe characters.
        val bytes = "$creatorPubKey|$createdAtMs".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return base64UrlNoPad(digest)
    }

    private fun base64UrlNoPad(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
