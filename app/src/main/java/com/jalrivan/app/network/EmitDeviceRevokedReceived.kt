package com.jalrivan.app.network

import com.jalrivan.app.protocol.DeviceRevokedWire

/** Emit a DeviceRevokedReceived event from a parsed device revocation. */
internal suspend fun RelayConnection.emitDeviceRevokedReceived(d: DeviceRevokedWire) {
    // Only the device id is forwarded; other revocation fields are dropped here.
    _events.emit(RelayEvent.DeviceRevokedReceived(d.deviceId))
}
