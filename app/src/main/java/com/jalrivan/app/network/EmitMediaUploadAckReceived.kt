package com.jalrivan.app.network

import com.jalrivan.app.protocol.MediaUploadAckWire

/** Emit a MediaUploadAckReceived event from a parsed media upload ack. */
internal suspend fun RelayConnection.emitMediaUploadAckReceived(
    w: MediaUploadAckWire
) {
    // Only the media id is forwarded; other ack fields are not passed on.
    _events.emit(RelayEvent.MediaUploadAckReceived(w.mediaId))
}
