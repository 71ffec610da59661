/*
 * Emits a SendAck RelayEvent carrying only the acknowledged envelope id.
 */
package com.jalrivan.app.network

import com.jalrivan.app.protocol.SendAckWire

internal suspend fun RelayConnection.emitSendAck(ack: SendAckWire) {
    _events.emit(RelayEvent.SendAck(ack.envelopeId))
}
