/*
 * Publishes an SFU failure reason, tagged with its call id, as an SFUError event.
 */
package com.jalrivan.app.network

internal suspend fun RelayConnection.emitSfuError(callId: String, reason: String) {
    _events.emit(RelayEvent.SFUError(callId, reason))
}
