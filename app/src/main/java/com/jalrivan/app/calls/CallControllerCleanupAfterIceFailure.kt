package com.jalrivan.app.calls

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

import org.webrtc.PeerConnection

internal suspend fun cleanupAfterIceFailure(controller: CallController) {
    // Re-check after a grace period; end the call only if ICE is still down.
    delay(7_000L)
    // The wait above runs outside mu, so the lock is not held for seven seconds.
    controller.mu.withLock {
        // A null pc leaves cur null, so the call is not ended here.
        val cur = controller.pc?.iceConnectionState()
        if (controller._state.value == CallState.CONNECTED &&
            (cur == PeerConnection.IceConnectionState.DISCONNECTED ||
                cur == PeerConnection.IceConnectionState.FAILED)
        ) {
            controller.cleanup(CallState.ENDED)
        }
    }
}
