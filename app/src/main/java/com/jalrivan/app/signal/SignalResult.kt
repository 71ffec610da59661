/*
 * Wraps an operation's outcome: Success carries the value, and each failure case, typed with
 * Nothing, fits any SignalResult<T> through the out variance.
 */
package com.jalrivan.app.signal

sealed class SignalResult<out T> {
    data class Success<T>(val value: T) : SignalResult<T>()
    data class NoBundle(val remotePubKey: String) : SignalResult<Nothing>()
    data class UntrustedIdentity(val remotePubKey: String) : SignalResult<Nothing>()
    data class TransportError(val cause: Throwable) : SignalResult<Nothing>()

    /** Decrypt / decode failure, kept apart from [TransportError]. */
    data class Undecryptable(val reason: String) : SignalResult<Nothing>()
}
