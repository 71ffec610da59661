package com.jalrivan.app.calls

import org.webrtc.IceCandidate

/**
 * Forwards a locally gathered ICE candidate for call [cid] to the relay.
 * Does nothing when no relay connection is available.
 */
internal suspend fun GroupCallController.sendIceCandidateToRelay(cid: String, c: IceCandidate) {
    // With a null relay the candidate is dropped, not queued for later.
    relaySupplier()?.sendSFUCandidate(cid, c.sdpMid, c.sdpMLineIndex, c.sdp)
}
