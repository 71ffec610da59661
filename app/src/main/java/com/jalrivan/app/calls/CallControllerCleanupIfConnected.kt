package com.jalrivan.app.calls

import kotlinx.coroutines.sync.withLock

internal suspend fun cleanupIfConnected(controller: CallController) {
    // Checking and cleaning up under mu keeps the state from changing in between.
    controller.mu.withLock {
        // End the call only while it is connected or still calling.
        if (controller._state.value == CallState.CONNECTED || controller._state.value == CallState.CALLING) {
            controller.cleanup(CallState.ENDED)
        }
    }
}
