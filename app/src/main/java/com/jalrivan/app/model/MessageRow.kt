/*
 * Represents one message as a kotlinx-serializable record whose snake_case JSON keys map to
 * camelCase properties.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded input lacks a key, the defaults below apply: not a request, a receivedAt of 0, and
 * no attachment.
 */
@Serializable
data class MessageRow(
    val id: String,
    @SerialName("from_pub_key") val fromPubKey: String,
    @SerialName("to_pub_key") val toPubKey: String,
    val plaintext: String,
    val timestamp: Long,
    @SerialName("is_sent_by_me") val isSentByMe: Boolean,
    @SerialName("is_request") val isRequest: Boolean = false,
    @SerialName("received_at") val receivedAt: Long = 0,
    // Attachment as raw JSON; null when the message has none.
    @SerialName("attachment_json") val attachmentJson: String? = null,
)
