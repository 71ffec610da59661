/*
 * Hands an incoming Envelope as it is to _incomingEnvelopes, a stream separate from _events.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.Envelope

internal suspend fun RelayConnection.emitIncomingEnvelope(envelope: Envelope) {
    _incomingEnvelopes.emit(envelope)
}
