package com.jalrivan.app.groups

import kotlinx.coroutines.flow.SharedFlow

/**
 * Relay transport for publishing, fetching and deleting group state and for
 * delivering payloads to a peer's devices. Incoming relay traffic is exposed
 * through [events].
 */
interface GroupRelay {
    /**
     * A publish's acknowledgement or error arrives later through events(), matched by groupId.
     */
    suspend fun sendGroupStatePublish(
        groupId: String,
        snapshotJson: String,
        sigB64: String,
    ): Boolean

    suspend fun sendGroupStateFetch(groupId: String): Boolean

    suspend fun sendToPeerDevices(peerPubKey: String, plaintext: ByteArray): Boolean

    suspend fun sendGroupDelete(id: String, deletedAtMs: Long, sigB64: String): Boolean

    fun events(): SharedFlow<GroupRelayEvent>
}
