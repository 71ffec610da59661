/*
 * Singleton SdpObserver whose four callbacks do nothing, dropping any description or error string.
 */
package com.jalrivan.app.calls

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

object SdpObserverNoop : SdpObserver {
    override fun onCreateSuccess(p0: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(p0: String?) {}
    override fun onSetFailure(p0: String?) {}
}
