/*
 * Converts byte arrays to and from standard Base64 text, so kotlinx.serialization formats carry
 * binary data as one string value: serialize encodes the bytes into the string, and deserialize
 * decodes that string back into bytes.
 */
package com.jalrivan.app.protocol

import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ByteArrayBase64Serializer : KSerializer<ByteArray> {
    private val base64Encoder = Base64.getEncoder()
    private val base64Decoder = Base64.getDecoder()

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("ByteArrayBase64", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) {
        encoder.encodeString(base64Encoder.encodeToString(value))
    }

    override fun deserialize(decoder: Decoder): ByteArray {
        // The basic Base64 decoder rejects URL-safe characters and other invalid input by throwing
        // IllegalArgumentException, so malformed payloads fail deserialization.
        return base64Decoder.decode(decoder.decodeString())
    }
}
