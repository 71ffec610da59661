package com.jalrivan.app.crypto

import com.jalrivan.app.signal.SignalIdentity

/**
 * Key material derived for one identity.
 *
 * @property ed25519Seed       Seed for the Ed25519 node keypair.
 * @property identityKey       The node's identity key.
 * @property signalScalarClamped  Clamped X25519 scalar behind [signalIdentity].
 * @property signalIdentity    Signal-shaped identity built from
 *   [signalScalarClamped].
 */
data class DerivedIdentity(
    val ed25519Seed: ByteArray,
    val identityKey: IdentityKey,
    val signalScalarClamped: ByteArray,
    val signalIdentity: SignalIdentity,
)
