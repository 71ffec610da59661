package com.jalrivan.app.network

import com.jalrivan.app.protocol.ClaimReceiptWire

/** Emit a ClaimReceiptReceived event from a parsed claim receipt. */
internal suspend fun RelayConnection.emitClaimReceiptReceived(cr: ClaimReceiptWire) {
    // The whole wire object is forwarded, so listeners depend on its shape.
    _events.emit(RelayEvent.ClaimReceiptReceived(cr))
}
