/*
 * Announces a participant joining an SFU call, passing its pubkey and its audio and video SSRC
 * values through unchanged.
 */
package com.jalrivan.app.network

internal suspend fun RelayConnection.emitSfuParticipantJoined(
    callId: String,
    pubkey: String,
    ssrcAudio: Long,
    ssrcVideo: Long,
) {
    _events.emit(
        RelayEvent.SFUParticipantJoined(
            callId, pubkey,
            ssrcAudio, ssrcVideo,
        )
    )
}
