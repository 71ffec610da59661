/*
 * Converts invite tokens to and from a compact text payload. Encoding serializes to JSON, takes
 * the UTF-8 bytes, and writes them as URL-safe Base64 without padding, and decoding reverses those
 * steps.
 */
package com.jalrivan.app.invite

import com.jalrivan.app.protocol.QrInviteTokenWire
import java.util.Base64
import kotlinx.serialization.json.Json

object QrInviteCodec {
    private val json = Json { ignoreUnknownKeys = true }
    private val enc = Base64.getUrlEncoder().withoutPadding()
    private val dec = Base64.getUrlDecoder()

    fun encode(token: QrInviteTokenWire): String =
        enc.encodeToString(
            json.encodeToString(QrInviteTokenWire.serializer(), token)
                .toByteArray(Charsets.UTF_8)
        )

    fun decode(payload: String): QrInviteTokenWire =
        decodeOrNull(payload) ?: throw IllegalArgumentException("invalid QR invite payload")

    /**
     * Any Base64 or JSON failure becomes null, and decode turns that null into
     * IllegalArgumentException.
     */
    fun decodeOrNull(payload: String): QrInviteTokenWire? =
        runCatching {
            val bytes = dec.decode(payload)
            json.decodeFromString(QrInviteTokenWire.serializer(), String(bytes, Charsets.UTF_8))
        }.getOrNull()
}
