package com.jalrivan.app.signal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Typed control structure carried as JSON in the text of a message.
 * The "kind" field selects the variant.
 */
sealed class ControlMessage {

    /**
     * Receipt for an accepted contact request, identified by "accept_receipt".
     */
    @Serializable
    data class AcceptReceipt(
        val kind: String = "accept_receipt",
        val receiver: String,
        val sender: String,
        @SerialName("issued_at") val issuedAt: Long,
        val sig: String,
    ) : ControlMessage()

    companion object {
        /**
         * Unknown keys are skipped so receipts with extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Parse [plaintext] as a ControlMessage; returns null for anything else. */
        fun parseOrNull(plaintext: String): ControlMessage? = try {
            val obj = json.parseToJsonElement(plaintext).jsonObject
            // Only "accept_receipt" gets a full decode; a missing or non-string "kind", or any
            // other value, returns null without decoding.
            if (obj["kind"]?.jsonPrimitive?.content == "accept_receipt")
                json.decodeFromString<AcceptReceipt>(plaintext)
            else null
        } catch (_: Throwable) {
            // Plain chat text, non-object JSON or missing required fields all end here as null.
            null
        }
    }
}
