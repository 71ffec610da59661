/*
 * Turns callback-based offer creation into a coroutine result. A created offer is applied as local
 * description and resumes the continuation; a null offer or a creation failure resumes it with an
 * exception.
 */
package com.jalrivan.app.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver that sets the created offer as local description and completes a coroutine with it. */
internal class OfferSdpObserver(
    private val cont: CancellableContinuation<SessionDescription>,
    private val pc: PeerConnection,
    private val controller: GroupCallController,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        if (sdp == null) { cont.resumeWithException(IllegalStateException("null sdp")); return }
        // The continuation resumes without waiting for this set to finish, and its outcome goes to
        // a no-op observer.
        pc.setLocalDescription(controller.noopSdpObserver, sdp)
        cont.resume(sdp)
    }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
    override fun onCreateFailure(error: String?) = cont.resumeWithException(RuntimeException(error))
}
