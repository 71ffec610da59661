/*
 * Turns setting a remote description into a suspending call: success resumes the continuation with
 * Unit, and failure resumes it with an exception prefixed "setRemote".
 */
package com.jalrivan.app.calls

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CallControllerSetRemoteDescObserver(
    private val cont: CancellableContinuation<Unit>,
) : SdpObserver {
    override fun onSetSuccess() { cont.resume(Unit) {} }
    override fun onSetFailure(error: String?) { cont.resumeWithException(IllegalStateException("setRemote: $error")) }
    /**
     * Creation callbacks are ignored, so only the set outcome completes the continuation.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onCreateFailure(error: String?) {}
}
