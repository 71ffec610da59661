/*
 * Bundles a display name, IdentityKey, SignalIdentity and seed phrase words into one immutable
 * value.
 */
package com.jalrivan.app.model

import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.signal.SignalIdentity

data class Identity(
    val displayName: String,
    val identityKey: IdentityKey,
    val signalIdentity: SignalIdentity,
    val seedPhrase: List<String>
)
