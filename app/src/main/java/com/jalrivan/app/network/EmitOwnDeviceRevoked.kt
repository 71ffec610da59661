/*
 * Announces that this connection's own device was revoked, identified by the connection's
 * deviceId.
 */
package com.jalrivan.app.network

internal class EmitOwnDeviceRevoked(
    private val connection: RelayConnection,
) {
    suspend operator fun invoke() {
        connection._events.emit(RelayEvent.DeviceRevokedReceived(connection.deviceId))
    }
}
