/*
 * Models the relay connection lifecycle as a closed set of singleton states, plus a failure
 * carrying its reason.
 */
package com.jalrivan.app.network

/** Connection lifecycle for UI display. */
sealed class ConnectionState {
    object Disconnected : ConnectionState()
    object Connecting : ConnectionState()
    object Authenticating : ConnectionState()
    object Connected : ConnectionState()
    data class Failed(val reason: String) : ConnectionState()
}
