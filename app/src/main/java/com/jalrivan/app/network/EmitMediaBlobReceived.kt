package com.jalrivan.app.network

import com.jalrivan.app.protocol.MediaBlobWire

/** Emit a MediaBlobReceived event from a parsed media blob. */
internal suspend fun RelayConnection.emitMediaBlobReceived(
    w: MediaBlobWire
) {
    // The blob stays base64-encoded here; listeners must decode it before use.
    _events.emit(RelayEvent.MediaBlobReceived(w.mediaId, w.blobB64))
}
