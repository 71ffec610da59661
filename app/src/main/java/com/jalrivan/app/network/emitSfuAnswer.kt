/*
 * Publishes an SFU answer SDP, tagged with its call id, as an SFUAnswer event.
 */
package com.jalrivan.app.network

internal suspend fun RelayConnection.emitSfuAnswer(callId: String, sdp: String) {
    _events.emit(RelayEvent.SFUAnswer(callId, sdp))
}
