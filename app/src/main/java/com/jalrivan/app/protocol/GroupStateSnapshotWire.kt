/*
 * Serializable record holding a group's snapshot JSON text and its base64 signature, with the same
 * snake_case keys as GroupStatePublishWire.
 */
package com.jalrivan.app.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupStateSnapshotWire(
    @SerialName("group_id") val groupId: String,
    @SerialName("snapshot_json") val snapshotJson: String,
    @SerialName("sig_b64") val sigB64: String,
)
