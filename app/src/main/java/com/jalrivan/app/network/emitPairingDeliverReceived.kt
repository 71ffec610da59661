/*
 * Emits a PairingDeliverReceived event after the caller's decoder turns the delivery's Base64
 * nonce and ciphertext into bytes.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.PairingDeliver

import java.util.Base64

internal suspend fun RelayConnection.emitPairingDeliverReceived(
    b64: Base64.Decoder,
    d: PairingDeliver
) {
    // Both fields are decoded before emitting, so malformed Base64 throws IllegalArgumentException
    // and no event is sent.
    _events.emit(
        RelayEvent.PairingDeliverReceived(
            b64.decode(d.nonce),
            b64.decode(d.ciphertext)
        )
    )
}
