package com.jalrivan.app

import com.jalrivan.app.groups.GroupRelay
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.network.RelayConnection

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

/**
 * Group sends pass straight to RelayConnection and return its Boolean. Events come only from the
 * supplied eventsFlow.
 */
class GroupRelayFromConnection(
    private val relay: RelayConnection,
    private val container: AppContainer,
    private val eventsFlow: SharedFlow<GroupRelayEvent>,
) : GroupRelay {
    override fun events(): SharedFlow<GroupRelayEvent> = eventsFlow
    override suspend fun sendGroupStatePublish(groupId: String, snapshotJson: String, sigB64: String): Boolean =
        relay.sendGroupStatePublish(groupId, snapshotJson, sigB64)
    override suspend fun sendGroupStateFetch(groupId: String): Boolean =
        relay.sendGroupStateFetch(groupId)
    override suspend fun sendGroupDelete(id: String, deletedAtMs: Long, sigB64: String): Boolean =
        relay.sendGroupDelete(id, deletedAtMs, sigB64)

    /**
     * Sends the plaintext to the peer through the pairwise encrypted send
     * pipeline ([AppContainer.sendEncryptedToPeer]) once the relay is connected.
     * Returns `false` if the relay doesn't report Connected within 10 seconds.
     */
    override suspend fun sendToPeerDevices(peerPubKey: String, plaintext: ByteArray): Boolean {
        // Wait up to ~10s for the relay to report Connected; fail the send otherwise.
        val connected = withTimeoutOrNull(10_000L) {
            relay.state.first { it is com.jalrivan.app.network.ConnectionState.Connected }
        }
        // A timeout yields null, so the method returns false before any encryption or send is
        // tried.
        if (connected == null) return false

        // The encrypted send takes a text body, so pass the plaintext as UTF-8 text.
        val text = String(plaintext, Charsets.UTF_8)
        // relay is passed in so the encrypted send goes over this same connection.
        return container.sendEncryptedToPeer(peerPubKey, text, relay)
    }
}
