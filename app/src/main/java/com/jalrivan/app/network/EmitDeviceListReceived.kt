package com.jalrivan.app.network

import com.jalrivan.app.protocol.DeviceListResultWire

/** Emit a DeviceListReceived event from a parsed device list result. */
internal suspend fun RelayConnection.emitDeviceListReceived(res: DeviceListResultWire) {
    // The full parsed result is forwarded; listeners read the device entries themselves.
    _events.emit(RelayEvent.DeviceListReceived(res))
}
