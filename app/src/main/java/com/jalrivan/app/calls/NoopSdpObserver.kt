/*
 * Ignores every create and set callback, including failures, so any result passed here is
 * discarded.
 */
package com.jalrivan.app.calls

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class NoopSdpObserver : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) {}
}
