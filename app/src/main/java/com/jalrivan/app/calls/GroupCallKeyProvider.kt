/*
 * Wraps a native frame-cryptor key provider so a call can hand it one media key per participant
 * and release it afterwards. create builds the native provider from the given ratchet,
 * failure-tolerance and key-ring settings with PBKDF2 derivation, and its `!!` throws if the
 * factory returns null. setMediaKey always writes key index 0, and close disposes the native
 * object.
 */
package com.jalrivan.app.calls

import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyDerivationAlgorithm
import org.webrtc.FrameCryptorKeyProvider

/**
 * Per-call wrapper around a native [FrameCryptorKeyProvider] that holds one
 * media key per participant.
 */
class GroupCallKeyProvider(
    private val nativeProvider: FrameCryptorKeyProvider,
) : AutoCloseable {

    /**
     * Returns the native result unchanged; GroupCallKeyBridge treats false as a rejection and
     * retries on the store's next emission.
     */
    fun setMediaKey(participantPubKey: String, keyBytes: ByteArray): Boolean =
        nativeProvider.setKey(participantPubKey, 0 /* keyIndex */, keyBytes)

    /** The underlying native provider. */
    internal fun unwrap(): FrameCryptorKeyProvider = nativeProvider

    override fun close() {
        try { nativeProvider.dispose() } catch (e: Throwable) { }
    }

    companion object {
        fun create(
            ratchetWindowSize: Int = 0,
            ratchetSalt: ByteArray = ByteArray(0),
            failureTolerance: Int = -1,
            keyRingSize: Int = 16,
            discardFrameWhenCryptorNotReady: Boolean = false,
        ): GroupCallKeyProvider = GroupCallKeyProvider(
            FrameCryptorFactory.createFrameCryptorKeyProvider(
                false,
                ByteArray(0),
                ratchetWindowSize,
                ratchetSalt,
                failureTolerance,
                keyRingSize,
                discardFrameWhenCryptorNotReady,
                FrameCryptorKeyDerivationAlgorithm.PBKDF2,
            )!!,
        )
    }
}
