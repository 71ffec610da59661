package com.jalrivan.app.groups

/**
 * Events emitted by [GroupRelay]: group state snapshots, publish
 * acknowledgements and errors, group deletions and delete acknowledgements.
 */
sealed class GroupRelayEvent {
    /**
     * Carries the same snapshot and signature pair that sendGroupStatePublish sends.
     */
    data class Snapshot(val groupId: String, val snapshotJson: String, val sigB64: String) : GroupRelayEvent()

    data class PublishAck(val groupId: String, val version: Long) : GroupRelayEvent()
    data class Error(val groupId: String, val reason: String) : GroupRelayEvent()

    /**
     * Adds deletedByPubKey, which sendGroupDelete does not take, alongside the same id, timestamp
     * and signature.
     */
    data class Deleted(
        val groupId: String,
        val deletedByPubKey: String,
        val deletedAtMs: Long,
        val sigB64: String,
    ) : GroupRelayEvent()

    data class DeleteAck(val groupId: String) : GroupRelayEvent()
}
