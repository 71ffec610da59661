/*
 * Builds a human-comparable safety number using libsignal's NumericFingerprintGenerator. Each side
 * contributes an identifier plus its Signal identity key.
 */
package com.jalrivan.app.signal

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator

/** Displayable safety number for comparing two users' identities. */
object SafetyNumber {
    /**
     * Both users must use the same iteration count and version, or their displayed numbers will
     * differ.
     */
    private const val ITERATIONS = 5200
    private const val VERSION = 1

    fun compute(
        localUsername: String?,
        localEd25519Pub: ByteArray,
        localSignalIdentity: IdentityKey,
        remoteUsername: String?,
        remoteEd25519Pub: ByteArray,
        remoteSignalIdentity: IdentityKey,
    ): String {
        // A non-null username is encoded with the platform default charset. Without a username,
        // the raw Ed25519 public key bytes serve as the identifier.
        val localId = localUsername?.toByteArray() ?: localEd25519Pub
        val remoteId = remoteUsername?.toByteArray() ?: remoteEd25519Pub
        val generator = NumericFingerprintGenerator(ITERATIONS)
        return generator
            .createFor(VERSION, localId, localSignalIdentity, remoteId, remoteSignalIdentity)
            .displayableFingerprint
            .displayText
    }
}
