/*
 * Signs and checks a Comment with Ed25519 over canonical JSON of all its fields except sig_b64.
 * sign blanks the signature, serializes the comment, drops sig_b64 and canonicalizes the rest with
 * CanonicalJson. It passes those bytes to the caller's signer and stores the result as unpadded
 * URL-safe Base64. verify rebuilds the payload from the received JSON text itself and checks it
 * against the given public key.
 */
package com.jalrivan.app.channels

import com.jalrivan.app.crypto.CanonicalJson
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Sign / verify / encode / parse a Comment.
 */
object CommentCodec {

    /**
     * encodeDefaults puts default fields such as deleted into the signed payload, and
     * explicitNulls = false leaves a null editedAtMs out, so signer and verifier must agree on
     * these settings.
     */
    private val json = Json {
        encodeDefaults = true
        prettyPrint = false
        explicitNulls = false
    }

    fun sign(comment: Comment, signBytes: (ByteArray) -> ByteArray): String {
        val placeholder = comment.copy(sigB64 = "")
        val payload = canonicalBytesForSig(placeholder)
        val sig = signBytes(payload)
        val signed = comment.copy(sigB64 = base64UrlNoPad(sig))
        return json.encodeToString(Comment.serializer(), signed)
    }

    fun verify(commentJson: String, signerPubB64: String): Boolean {
        return try {
            // Decoding first makes malformed or non-Comment JSON reach the catch and return false.
            val parsed = json.decodeFromString(Comment.serializer(), commentJson)
            val sigB64 = parsed.sigB64
            val tree = json.parseToJsonElement(commentJson).jsonObject
            val withoutSig = JsonObject(tree.toMutableMap().apply { remove("sig_b64") })
            val payload = CanonicalJson.encode(withoutSig)
            verifyRaw(payload, sigB64, signerPubB64)
        } catch (e: Throwable) {
            false
        }
    }

    fun parse(commentJson: String): Comment =
        json.decodeFromString(Comment.serializer(), commentJson)

    private fun canonicalBytesForSig(comment: Comment): ByteArray {
        val plain = json.encodeToString(Comment.serializer(), comment)
        val tree = json.parseToJsonElement(plain).jsonObject
        val withoutSig = JsonObject(tree.toMutableMap().apply { remove("sig_b64") })
        return CanonicalJson.encode(withoutSig)
    }

    private fun verifyRaw(payload: ByteArray, sigB64: String, signerPubKeyB64: String): Boolean {
        return try {
            val sigBytes = Base64.getUrlDecoder().decode(sigB64)
            val pubBytes = Base64.getUrlDecoder().decode(signerPubKeyB64)
            // Ed25519 public keys are 32 bytes and signatures 64. Other lengths are rejected, and
            // text that is not URL-safe Base64 throws and also yields false.
            if (pubBytes.size != 32 || sigBytes.size != 64) return false
            val signer = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(pubBytes, 0))
                update(payload, 0, payload.size)
            }
            signer.verifySignature(sigBytes)
        } catch (e: Throwable) {
            false
        }
    }

    private fun base64UrlNoPad(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
