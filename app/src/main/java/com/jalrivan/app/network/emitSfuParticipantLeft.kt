/*
 * Emits an SFUParticipantLeft event naming the call and the departing participant's pubkey.
 */
package com.jalrivan.app.network

internal suspend fun RelayConnection.emitSfuParticipantLeft(callId: String, pubkey: String) {
    _events.emit(RelayEvent.SFUParticipantLeft(callId, pubkey))
}
