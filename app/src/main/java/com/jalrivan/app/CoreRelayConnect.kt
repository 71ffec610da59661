/*
 * Starts the relay connection by delegating to connect.
 */
package com.jalrivan.app

import com.jalrivan.app.network.RelayConnection

suspend fun coreRelayConnect(relay: RelayConnection) {
    relay.connect()
}
