/*
 * Produces and checks Ed25519-signed JSON for Post records. sign serializes the post with a blank
 * signature, removes sig_b64, and canonicalizes the remainder through CanonicalJson. It then
 * passes those bytes to the caller's signer and stores the base64url result in the encoded post.
 * verify rebuilds the canonical bytes from the received JSON minus sig_b64 and checks them against
 * a supplied public key. Both paths use the same Json settings and CanonicalJson.
 */
package com.jalrivan.app.channels

import com.jalrivan.app.crypto.CanonicalJson
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Encode/decode/sign/verify a Post. The signature is computed over the
 * canonical JSON of the post with `sig_b64` stripped.
 */
object PostCodec {
    /**
     * encodeDefaults puts defaulted fields such as deleted=false into the signed payload, and
     * explicitNulls=false omits null attachment_json and edited_at_ms. Changing either setting
     * changes the bytes that get signed.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = false
        explicitNulls = false
    }

    fun sign(post: Post, signer: (ByteArray) -> ByteArray): String {
        val canonical = canonicalBytesForSig(post)
        val s = signer(canonical).base64UrlNoPad()
        val signed = post.copy(sigB64 = s)
        return json.encodeToString(Post.serializer(), signed)
    }

    /**
     * Any parse, decode or verification failure returns false instead of throwing.
     */
    fun verify(postJson: String, signerPubB64: String): Boolean {
        return try {
            val parsed = json.decodeFromString(Post.serializer(), postJson)
            val sig = parsed.sigB64
            val minusSig = json.parseToJsonElement(postJson).jsonObject
                .toMutableMap().also { it.remove("sig_b64") }
            val payload = CanonicalJson.encode(JsonObject(minusSig))
            verifyRaw(payload, sig, signerPubB64)
        } catch (_: Throwable) {
            false
        }
    }

    fun parse(postJson: String): Post = json.decodeFromString(Post.serializer(), postJson)

    private fun canonicalBytesForSig(post: Post): ByteArray {
        // sigB64 has no default, so it is blanked to allow encoding and then removed from the
        // object.
        val noSig = post.copy(sigB64 = "")
        val s = json.encodeToString(Post.serializer(), noSig)
        val minusSig = json.parseToJsonElement(s).jsonObject
            .toMutableMap().also { it.remove("sig_b64") }
        return CanonicalJson.encode(JsonObject(minusSig))
    }

    private fun verifyRaw(payload: ByteArray, sigB64: String, signerPubKeyB64: String): Boolean {
        return try {
            val sig = java.util.Base64.getUrlDecoder().decode(sigB64)
            val pub = java.util.Base64.getUrlDecoder().decode(signerPubKeyB64)
            // Ed25519 public keys are 32 bytes and signatures 64 bytes, so other lengths are
            // rejected before BouncyCastle sees them.
            if (pub.size != 32 || sig.size != 64) return false
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(pub, 0))
            verifier.update(payload, 0, payload.size)
            verifier.verifySignature(sig)
        } catch (_: Throwable) {
            false
        }
    }

    private fun ByteArray.base64UrlNoPad(): String =
        java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(this)

}
