/*
 * Models each step of the source side as a sealed hierarchy, so a when over it can be exhaustive
 * without an else branch.
 */
package com.jalrivan.app.ui

// Pairing-export state on the source device.
sealed class PairingSourceState {
    object Idle : PairingSourceState()
    /**
     * Only this state also carries a sessionId.
     */
    data class WaitingForPeer(val code: String, val sessionId: String) : PairingSourceState()
    data class Confirmed(val code: String) : PairingSourceState()
    data class Transferring(val code: String) : PairingSourceState()
    data class WaitingAck(val code: String) : PairingSourceState()
    object Wiped : PairingSourceState()
    data class Error(val reason: String) : PairingSourceState()
    object Cancelled : PairingSourceState()
}
