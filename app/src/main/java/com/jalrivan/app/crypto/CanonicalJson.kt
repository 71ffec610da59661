package com.jalrivan.app.crypto

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Canonical JSON encoder. Any formatting drift changes the bytes and
 * breaks signatures made over them.
 *
 * Wire semantics:
 *   - JSON object  → keys sorted ascending, no whitespace,
 *                    `,` separators, `:` after key.
 *   - JSON array   → `[`, elements joined by `,`, `]`.
 *   - JSON string  → Go-style escaping (`\"`, `\\`, `\b`, `\f`,
 *                    `\n`, `\r`, `\t`, `\u<4-hex>` for other control
 *                    chars, `\u003c` / `\u003e` / `\u0026` / `\u2028` /
 *                    `\u2029` so the encoder is HTML-safe).
 *   - JSON number  → kept verbatim from the input string.
 *   - true / false / null → lowercase keywords.
 */
object CanonicalJson {

    /** Top-level entry point. Caller passes the JSON-decoded payload. */
    fun encode(elem: JsonElement): ByteArray {
        val sb = StringBuilder()
        write(sb, elem)
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private fun write(sb: StringBuilder, e: JsonElement) {
        when (e) {
            is JsonObject -> {
                // Sorted keys for canonical form.
                sb.append('{')
                // Keys are ordered by String.compareTo, which compares UTF-16 code units, not code
                // points or UTF-8 bytes.
                val sortedKeys = e.keys.sorted()
                sortedKeys.forEachIndexed { i, key ->
                    if (i > 0) sb.append(',')
                    sb.append(quote(key))
                    sb.append(':')
                    write(sb, e.getValue(key))
                }
                sb.append('}')
            }
            is JsonArray -> {
                sb.append('[')
                e.forEachIndexed { i, item ->
                    if (i > 0) sb.append(',')
                    write(sb, item)
                }
                sb.append(']')
            }
            is JsonPrimitive -> {
                // JsonNull is itself a JsonPrimitive, so it is caught here with isString false and
                // content "null". The later JsonNull branch is never reached.
                if (e.isString) {
                    sb.append(quote(e.content))
                } else {
                    // Numbers, booleans, null. `content` returns the
                    // raw token text from the parser, so the canonical
                    // form preserves the input digits verbatim.
                    sb.append(e.content)
                }
            }
            is JsonNull -> sb.append("null")
        }
    }

    /**
     * Go-style JSON string escape, including the HTML-safety escapes
     * (`<`, `>`, `&`) and the Unicode line/paragraph separators
     * (`\u2028`, `\u2029`).
     */
    private fun quote(s: String): String {
        val out = StringBuilder("\"")
        // This walks UTF-16 units, so a surrogate pair is copied half by half and stays intact. A
        // lone surrogate is copied too, and becomes '?' in the UTF-8 conversion.
        for (c in s) {
            when (c) {
                '"'  -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000c' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '<'  -> out.append("\\u003c")
                '>'  -> out.append("\\u003e")
                '&'  -> out.append("\\u0026")
                '\u2028' -> out.append("\\u2028")
                '\u2029' -> out.append("\\u2029")
                else -> {
                    if (c.code < 0x20) {
                        out.append("\\u%04x".format(c.code))
                    } else {
                        out.append(c)
                    }
                }
            }
        }
        out.append('"')
        return out.toString()
    }
}
