/*
 * Models the receiving side's progress as a sealed hierarchy in which only Error carries data, its
 * reason string.
 */
package com.jalrivan.app.ui

sealed class PairingTargetState {
    object Idle : PairingTargetState()
    object Joining : PairingTargetState()
    object Connecting : PairingTargetState()
    object Receiving : PairingTargetState()
    object Decrypting : PairingTargetState()
    object Done : PairingTargetState()
    data class Error(val reason: String) : PairingTargetState()
}
