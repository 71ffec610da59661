package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Group state snapshot (as a JSON string) together with its base64-encoded signature.
 */
@Serializable
data class GroupStatePublishWire(
    @SerialName("group_id") val groupId: String,
    @SerialName("snapshot_json") val snapshotJson: String,
    @SerialName("sig_b64") val sigB64: String,
)
