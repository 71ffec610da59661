package com.jalrivan.app.calls

import kotlinx.coroutines.sync.withLock

/**
 * Ends the call as MISSED_OUT if [callId] is still the current call.
 */
internal suspend fun CallController.abortStartCall(callId: String) {
    // The id check under the lock keeps a stale abort from ending a newer call.
    mu.withLock {
        if (currentCallId == callId) cleanup(CallState.MISSED_OUT)
    }
}
