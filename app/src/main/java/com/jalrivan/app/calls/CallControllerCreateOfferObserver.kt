/*
 * Turns WebRTC's callback-based offer creation into a suspending call: a created
 * SessionDescription resumes the waiting continuation, and a failure resumes it with an exception.
 */
package com.jalrivan.app.calls

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CallControllerCreateOfferObserver(
    private val cont: CancellableContinuation<SessionDescription>,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) {} }
    override fun onCreateFailure(error: String?) { cont.resumeWithException(IllegalStateException("createOffer: $error")) }
    /**
     * Set callbacks are ignored, so only the creation result completes the continuation.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
