package com.jalrivan.app.channels

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A signed comment attached to a channel post.
 */
@Serializable
data class Comment(
    @SerialName("comment_id")     val commentId: String,
    @SerialName("channel_id")     val channelId: String,
    @SerialName("parent_post_id") val parentPostId: String,
    @SerialName("author_pub_key") val authorPubKey: String,
    val version: Long,
    val text: String,
    @SerialName("created_at_ms")  val createdAtMs: Long,
    @SerialName("edited_at_ms")   val editedAtMs: Long? = null,
    val deleted: Boolean = false,

    @SerialName("signed_by_pub_key") val signedByPubKey: String,
    @SerialName("signed_at_ms")      val signedAtMs: Long,

    @SerialName("sig_b64") val sigB64: String,
)
