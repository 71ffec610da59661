package com.jalrivan.app

import android.util.Log
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.protocol.PreKeyBundlePublication
import com.jalrivan.app.protocol.PreKeyEntry
import com.jalrivan.app.protocol.SignedKyberPreKeyEntry
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Builds the prekey bundle from a freshly generated set of keys and publishes
 * it over [AppContainer.currentRelay].
 *
 *  - If no relay is bound, logs and skips the publish.
 *  - Otherwise publishes the signed + Kyber + one-time bundle and logs when
 *    [RelayConnection.publishPreKeys] reports the frame was dropped.
 *
 * Exceptions thrown while building or publishing are not caught here.
 */
class PreKeyPublishAction(
    private val container: AppContainer,
) {
    /**
     * Returns nothing, so a skipped publish (no relay) and a dropped frame both look like success
     * to the caller.
     */
    suspend operator fun invoke(
        userId: String,
        rotated: SignedPreKeyRecord,
        kyberRotated: KyberPreKeyRecord,
        oneTimeKeys: List<PreKeyRecord>,
    ) {
        // Read once into a local so the null check and the publish use the same relay, even if the
        // bound relay changes meanwhile.
        val relay = container.currentRelay
        if (relay == null) {
            Log.w("AppContainer", "preKey publisher: no relay bound, skipping publish")
            return
        }
        val bundle =
            PreKeyBundlePublication(
                identityPub = userId,
                signedPreKey =
                    PreKeyEntry(
                        keyId = rotated.id,
                        blob = SignedPreKeyRecord(
                            rotated.id, rotated.timestamp, publicOnly(rotated.keyPair), rotated.signature,
                        ).serialize(),
                    ),
                // Only the public half of the Kyber key is published, with its signature.
                signedKyberPreKey =
                    SignedKyberPreKeyEntry(
                        keyId = kyberRotated.id,
                        publicKey = kyberRotated.keyPair.publicKey.serialize(),
                        signature = kyberRotated.signature,
                    ),
                oneTimePreKeys =
                    oneTimeKeys.map { otk ->
                        PreKeyEntry(
                            keyId = otk.id,
                            blob = PreKeyRecord(otk.id, publicOnly(otk.keyPair)).serialize(),
                        )
                    },
            )
        // A false result is only logged; nothing retries, and the caller cannot tell a dropped
        // frame from a delivered one.
        val ok = relay.publishPreKeys(bundle)
        if (!ok) Log.w("AppContainer", "publishPreKeys dropped: relay not connected")
    }

    // The published records keep their serialized form, which peers read for the id, public key
    // and signature, but carry a throwaway private key in place of the real one.
    private fun publicOnly(pair: ECKeyPair) = ECKeyPair(pair.publicKey, ECKeyPair.generate().privateKey)
}
