/*
 * Forwards a local ICE candidate to the peer through the controller's signaling, sent as a
 * "candidate" signal with its SDP, mid and m-line index.
 */
package com.jalrivan.app.calls

import com.jalrivan.app.model.CallSignal

import org.webrtc.IceCandidate

internal suspend fun sendCandidate(controller: CallController, peerPub: String, callId: String, candidate: IceCandidate) {
    controller.signaling.send(peerPub, CallSignal(
        callId = callId, kind = "candidate",
        candidate = candidate.sdp,
        sdpMid = candidate.sdpMid,
        sdpMLineIndex = candidate.sdpMLineIndex,
    ))
}
