package com.jalrivan.app.channels

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Immutable post record.
 */
@Serializable
data class Post(
    @SerialName("post_id")         val postId: String,
    @SerialName("channel_id")      val channelId: String,
    @SerialName("author_pub_key")  val authorPubKey: String,
    val version: Long,
    val text: String,
    @SerialName("attachment_json") val attachmentJson: String? = null,
    @SerialName("created_at_ms")   val createdAtMs: Long,
    @SerialName("edited_at_ms")    val editedAtMs: Long? = null,
    val deleted: Boolean = false,
    /**
     * Public key of whoever signed this row.
     */
    @SerialName("signed_by_pub_key") val signedByPubKey: String,
    @SerialName("signed_at_ms")    val signedAtMs: Long,
    @SerialName("sig_b64")         val sigB64: String
)
