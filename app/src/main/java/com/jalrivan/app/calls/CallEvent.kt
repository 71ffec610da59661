/*
 * Call events: a state change, an incoming offer with the caller's key, and a call end with a
 * reason.
 */
package com.jalrivan.app.calls

/** Events of a call. */
sealed class CallEvent {
    data class StateChanged(val state: CallState) : CallEvent()
    data class IncomingOffer(val callId: String, val fromPubKey: String) : CallEvent()
    data class CallEnded(val callId: String, val reason: String) : CallEvent()
}
