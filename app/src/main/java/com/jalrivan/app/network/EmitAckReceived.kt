package com.jalrivan.app.network

/** Emit AckReceived when an ack frame arrives. */
internal suspend fun RelayConnection.emitAckReceived() {
    // The event carries no payload, so listeners cannot tell which frame was acknowledged.
    _events.emit(RelayEvent.AckReceived())
}
