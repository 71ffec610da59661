/*
 * Holds a channel post notice as a kotlinx.serialization record whose snake_case JSON keys map
 * onto camelCase properties; no field has a default, so decoding fails if any field is missing.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChannelPostNotifyWire(
    @SerialName("channel_id") val channelId: String,
    @SerialName("post_id") val postId: String,
    @SerialName("post_version") val postVersion: Long,
    @SerialName("author_pub_key") val authorPubKey: String,
    @SerialName("created_at_ms") val createdAtMs: Long,
)
