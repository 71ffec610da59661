package com.jalrivan.app

import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Wipes local keys and the message database when the relay reports that
// this device has been revoked.
internal suspend fun collectRevokedDevices(
    relay: RelayConnection,
    container: AppContainer,
) {
    // Only a revocation naming this device's own ID wipes local state. Revocations of other
    // devices are ignored.
    relay.events.collect { event ->
        if (event is RelayEvent.DeviceRevokedReceived &&
            event.deviceId == container.keyStore.deviceId()
        ) {
            container.keyStore.clear()
            container.messageDatabase.clearAllTables()
        }
    }
}

@Suppress("LongParameterList")
internal suspend fun collectConnectionState(
    relay: RelayConnection,
    container: AppContainer,
    scope: CoroutineScope,
) {
    relay.state.collect { state ->
        if (state !is ConnectionState.Connected || !container.keyStore.hasIdentity()) {
            // Non-Connected states and a missing identity skip everything. Every Connected
            // emission reruns all the steps below.
            return@collect
        }
        // Re-send our existing username claim on (re)connect.
        container.reregisterUsername(relay)
        // Make sure we appear in the self-device-list. Non-blocking;
        // failures are ignored.
        scope.launch {
            // runCatching stops a failed self-listing from escaping this launch as an uncaught
            // exception.
            runCatching {
                container.newDeviceListManager(relay).ensureSelfListed()
            }
        }
        // Replenish PreKeys if needed.
        container.preKeyManager.replenishIfNeeded()
        // Let the backup manager react to the (re)connect.
        container.backupManager.onConnected()
        // Fire-and-forget push-token sync.
        scope.launch {
            container.pushTokenSyncer.syncIfChanged(relay)
        }
        // Re-try any pending pairing on the fresh connection.
        scope.launch {
            container.resyncPendingPairing(relay)
        }
    }
}

internal suspend fun collectIncomingEnvelopes(
    relay: RelayConnection,
    container: AppContainer,
) {
    // Envelopes are handled one at a time, and the next is taken only after processing returns.
    relay.incomingEnvelopes.collect { envelope ->
        container.processIncomingEnvelope(envelope, relay)
    }
}
