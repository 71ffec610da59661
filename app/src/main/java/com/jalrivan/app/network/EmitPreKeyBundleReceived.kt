package com.jalrivan.app.network

import com.jalrivan.app.protocol.PreKeyBundleResponse

/** Emit PreKeyBundleReceived when a relay response arrives with bundle data. */
internal suspend fun RelayConnection.emitPreKeyBundleReceived(
    resp: PreKeyBundleResponse
) {
    // The whole response is forwarded as-is, and no bundle field is checked here.
    _events.emit(RelayEvent.PreKeyBundleReceived(resp))
}
