package com.jalrivan.app.channels

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Signed snapshot of a channel's mutable metadata.
 */
@Serializable
data class ChannelState(
    @SerialName("channel_id") val channelId: String,
    val name: String,
    val description: String,
    @SerialName("avatar_ref") val avatarRef: String? = null,
    @SerialName("created_at_ms") val createdAtMs: Long,
    @SerialName("created_by_pub_key") val createdByPubKey: String,
    val version: Long,
    val admins: List<String>,
    @SerialName("comments_enabled") val commentsEnabled: Boolean,
    @SerialName("signed_by_admin_pub_key") val signedByAdminPubKey: String,
    @SerialName("signed_at_ms") val signedAtMs: Long,
)
