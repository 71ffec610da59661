package com.jalrivan.app.calls

/** Hangs up the call in response to a relay event. */
internal suspend fun GroupCallController.hangupAfterRelayEvent() {
    // Delegates to hangup() unchanged, so relay-triggered and local hangups share one path.
    hangup()
}
