// Stand-in for the JalriVan relay server (not in the project; rebuilt from the client code).
// Encodings, signature checks, proof-of-work and canonical JSON exactly as the client computes them
// (crypto/Canonical.kt, crypto/CanonicalJson.kt, crypto/DeviceListCodec.kt, pow/HashcashSolver.kt).
package com.jalrivan.stubs.relay

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

internal fun nowS() = System.currentTimeMillis() / 1000
internal fun nowMs() = System.currentTimeMillis()

/** Decodes either Base64 alphabet, padding optional. */
internal fun b64(s: String): ByteArray = Base64.getDecoder().decode(s.replace('-', '+').replace('_', '/').trimEnd('='))
internal fun b64Std(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
internal fun b64Url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

internal fun sha256(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }
internal fun be64(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v).array()
internal fun be32(v: Int): ByteArray = ByteBuffer.allocate(4).putInt(v).array()
internal val String.utf8: ByteArray get() = toByteArray(Charsets.UTF_8)

/** 32-byte Ed25519 key from its b64u form, or null. */
internal fun pubBytes(pub: String?): ByteArray? = runCatching { b64(pub!!) }.getOrNull()?.takeIf { it.size == 32 }

/** Ed25519 check of [sig] (any Base64 form) over [msg] by [pub] (b64u); false on any decode error. */
internal fun verifySig(pub: String?, msg: ByteArray, sig: String?): Boolean = try {
    val s = b64(sig!!)
    val v = Ed25519Signer()
    v.init(false, Ed25519PublicKeyParameters(pubBytes(pub)!!, 0))
    v.update(msg, 0, msg.size)
    s.size == 64 && v.verifySignature(s)
} catch (_: Exception) { false }

internal fun signWith(key: Ed25519PrivateKeyParameters, msg: ByteArray): ByteArray =
    Ed25519Signer().run { init(true, key); update(msg, 0, msg.size); generateSignature() }

/** Leading zero bits of SHA-256(parts) reach [difficulty] (HashcashSolver.leadingZeroBits). */
internal fun powOk(difficulty: Int, vararg parts: ByteArray): Boolean {
    var bits = 0
    for (b in sha256(*parts)) {
        val v = b.toInt() and 0xFF
        if (v == 0) { bits += 8; continue }
        bits += Integer.numberOfLeadingZeros(v) - 24
        break
    }
    return bits >= difficulty
}

/** Canonical.kt byte layouts; pubkeys and fixed-size ids are raw bytes. */
internal fun fixed(s: String?, len: Int): ByteArray = runCatching { b64(s!!) }.getOrNull()?.takeIf { it.size == len }
    ?: throw IllegalArgumentException("bad ${len}-byte field")

/** DeviceListCodec.sigInput. */
internal fun deviceListInput(rec: JsonObject): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    out.write("jalrivan/device-list/v1".utf8)
    out.write(fixed(rec.s("pubkey"), 32))
    out.write(be64(rec.l("version")!!))
    out.write(be64(rec.l("ts_ms")!!))
    val devices = rec.arr("devices").map { it as JsonObject }.sortedBy { it.s("device_id") }
    out.write(be32(devices.size))
    for (d in devices) {
        val id = d.s("device_id")!!.utf8
        out.write(be32(id.size)); out.write(id)
        out.write(be64(d.l("added_at_ms")!!))
        val label = (d.s("label") ?: "").utf8
        out.write(be32(label.size)); out.write(label)
    }
    return out.toByteArray()
}

/** crypto/CanonicalJson.kt: sorted keys, no whitespace, Go-style escaping, numbers verbatim. */
internal fun canonicalJson(e: JsonElement): ByteArray = StringBuilder().also { writeCanonical(it, e) }.toString().utf8

private fun writeCanonical(sb: StringBuilder, e: JsonElement) {
    when (e) {
        is JsonObject -> {
            sb.append('{')
            e.keys.sorted().forEachIndexed { i, k -> if (i > 0) sb.append(','); quote(sb, k); sb.append(':'); writeCanonical(sb, e.getValue(k)) }
            sb.append('}')
        }
        is JsonArray -> { sb.append('['); e.forEachIndexed { i, x -> if (i > 0) sb.append(','); writeCanonical(sb, x) }; sb.append(']') }
        is JsonPrimitive -> if (e.isString) quote(sb, e.content) else sb.append(e.content)
    }
}

private fun quote(out: StringBuilder, s: String) {
    out.append('"')
    for (c in s) when (c) {
        '"' -> out.append("\\\""); '\\' -> out.append("\\\\"); '\b' -> out.append("\\b"); '\u000c' -> out.append("\\f")
        '\n' -> out.append("\\n"); '\r' -> out.append("\\r"); '\t' -> out.append("\\t")
        '<' -> out.append("\\u003c"); '>' -> out.append("\\u003e"); '&' -> out.append("\\u0026")
        '\u2028' -> out.append("\\u2028"); '\u2029' -> out.append("\\u2029")
        else -> if (c.code < 0x20) out.append("\\u%04x".format(c.code)) else out.append(c)
    }
    out.append('"')
}

// ---- plain JSON access and building ----

internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.l(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
internal fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
internal fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.req(k: String): String = s(k) ?: throw IllegalArgumentException("missing $k")

/** Builds an object; null values are left out, as the client's encodeDefaults=false does. */
internal fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.filter { it.second != null }.associate { (k, v) -> k to json(v) })

private fun json(v: Any?): JsonElement = when (v) {
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Collection<*> -> JsonArray(v.map { json(it) })
    else -> JsonNull
}
