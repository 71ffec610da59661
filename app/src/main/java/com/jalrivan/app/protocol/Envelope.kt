package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire envelope, serialized as a flat JSON object.
 * `encPayload` is Base64-encoded via [ByteArrayBase64Serializer].
 *
 * `fromDevice`/`toDevice` are the sending/target device ids; both are
 * optional and default to null. `kind` is an optional payload kind,
 * null by default.
 *
 * Envelopes are identified by `id` alone: equality and hash code ignore
 * all other fields.
 */
@Serializable
data class Envelope(
    val id: String,
    @SerialName("from") val fromPubKey: String,
    @SerialName("from_device") val fromDevice: String? = null,
    @SerialName("to") val toPubKey: String,
    @SerialName("to_device") val toDevice: String? = null,
    @SerialName("payload") @Serializable(with = ByteArrayBase64Serializer::class)
    val encPayload: ByteArray = ByteArray(0),
    @SerialName("ts") val timestamp: Long,
    val ttl: Long = 0L,
    val kind: String? = null,
) {
    /**
     * A generated equals would compare encPayload by array reference, so two decodings of one
     * envelope would differ; comparing by id alone lets duplicates match.
     */
    override fun equals(other: Any?): Boolean = other is Envelope && id == other.id

    /**
     * Hashing only id keeps equal envelopes in one bucket, so sets and map keys dedupe them.
     */
    override fun hashCode(): Int = id.hashCode()
}
