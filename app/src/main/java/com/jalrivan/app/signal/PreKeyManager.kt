/*
 * Keeps the local prekey stores stocked and hands the public bundle to an injected publisher.
 * Under one mutex, replenishIfNeeded counts one-time prekeys and checks the age of the newest
 * signed and Kyber prekeys. It then generates whatever is missing, taking IDs from counters
 * persisted through SignalLocalDao, and stores the new keys. Last, it publishes the identity key,
 * the chosen signed and Kyber prekeys, and every stored one-time prekey.
 */
package com.jalrivan.app.signal

import android.util.Log
import com.jalrivan.app.db.SignalLocalDao
import com.jalrivan.app.db.SignalLocalEntity
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Tops up local one-time prekeys and rotates stale signed + Kyber prekeys, then
 * hands the public bundle to [publisher] so OTHER peers can initiate sessions.
 */
class PreKeyManager(
    private val stores: SignalStores,
    private val localIdentity: SignalIdentity,
    private val localDao: SignalLocalDao,
    private val publisher: suspend (
        identityKey: String,
        signedPreKey: SignedPreKeyRecord,
        kyberPreKey: KyberPreKeyRecord,
        oneTimePreKeys: List<PreKeyRecord>,
    ) -> Unit,
    private val clockSec: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Serializes calls so two concurrent runs cannot read the same ID counters and mint duplicate
    // prekey IDs.
    private val mutex = Mutex()

    suspend fun replenishIfNeeded(): Any = withContext(Dispatchers.IO) {
        mutex.withLock {
            val remainingOneTime = stores.preKeys.count()
            val signedKeys = stores.signedPreKeys.loadSignedPreKeys()
            val kyberKeys = stores.kyberPreKeys.loadKyberPreKeys()

            val now = clockSec()
            // Stored timestamps are milliseconds, hence the division by 1000. For example, a
            // newest key 8 days old gives 691200 s, which exceeds 604800, so a new key is made.
            val needsSignedRotation = signedKeys.isEmpty() ||
                (now - signedKeys.maxOf { it.timestamp / 1000 } > SIGNED_ROTATION_SEC)
            val needsKyberRotation = kyberKeys.isEmpty() ||
                (now - (kyberKeys.maxOfOrNull { it.timestamp / 1000 } ?: 0L) > SIGNED_ROTATION_SEC)

            // Each counter holds the next unused ID and starts at 1 when nothing is stored yet.
            var nextPreKeyId = readNextId("next_prekey_id")
            val nextSignedPreKeyId = readNextId("next_signed_prekey_id")
            val nextKyberPreKeyId = readNextId("next_kyber_prekey_id")

            // Top the one-time pool back up to TARGET_ONE_TIME
            val newOneTime = if (TARGET_ONE_TIME - remainingOneTime > 0) {
                (0 until (TARGET_ONE_TIME - remainingOneTime)).map {
                    // IDs are consecutive from the counter. With 85 keys remaining and a counter
                    // of 301, this makes 15 keys with IDs 301 to 315, and the counter becomes 316.
                    PreKeyRecord(it + nextPreKeyId, ECKeyPair.generate())
                }.also {
                    nextPreKeyId += it.size
                    // The counter is persisted before the keys are stored on the next step.
                    writeNextId("next_prekey_id", nextPreKeyId)
                }
            } else emptyList()

            newOneTime.forEach { stores.preKeys.storePreKey(it.id, it) }

            // Only one new signed prekey is made per call, signed by the identity private key over
            // its serialized public key.
            val signedPreKey = if (needsSignedRotation) {
                val keyPair = ECKeyPair.generate()
                val signature = localIdentity.identityKeyPair.privateKey
                    .calculateSignature(keyPair.publicKey.serialize())
                // Milliseconds are stored here, which matches the seconds conversion in the age
                // check.
                val record = SignedPreKeyRecord(nextSignedPreKeyId, clockSec() * 1000, keyPair, signature)
                stores.signedPreKeys.storeSignedPreKey(record.id, record)
                writeNextId("next_signed_prekey_id", nextSignedPreKeyId + 1)
                record
            } else signedKeys.maxBy { it.timestamp }

            val kyberPreKey = if (needsKyberRotation) {
                val keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
                val signature = localIdentity.identityKeyPair.privateKey
                    .calculateSignature(keyPair.publicKey.serialize())
                val record = KyberPreKeyRecord(nextKyberPreKeyId, clockSec() * 1000, keyPair, signature)
                stores.kyberPreKeys.storeKyberPreKey(record.id, record)
                writeNextId("next_kyber_prekey_id", nextKyberPreKeyId + 1)
                record
            } else kyberKeys.maxBy { it.timestamp }

            // This includes keys created in this call, so the publisher receives the full pool.
            val allOneTime = stores.preKeys.loadAll()
            // Publish failures are logged and not rethrown, and keys already stored locally stay
            // in place.
            try {
                android.util.Log.w("PreKeyManager", "publishing: count=$remainingOneTime newOneTimes=${newOneTime.size} totalOneTimes=${allOneTime.size} rotateSigned=$needsSignedRotation rotateKyber=$needsKyberRotation")
                publisher(
                    localIdentity.encodedIdentityPub,
                    signedPreKey,
                    kyberPreKey,
                    allOneTime, // re-publish the WHOLE bundle, not just the delta
                )
            } catch (e: Throwable) {
                android.util.Log.w("PreKeyManager", "publish failed: ${e.message}")
            }
        }
    }

    // The value is decoded as a 4-byte big-endian Int, the same layout writeNextId produces.
    private fun readNextId(name: String): Int =
        localDao.load(name)?.let { ByteBuffer.wrap(it.value).int } ?: 1

    private fun writeNextId(name: String, value: Int) {
        val bytes = ByteBuffer.allocate(4).putInt(value).array()
        localDao.upsert(SignalLocalEntity(name, bytes))
    }

    companion object {
        const val REPLENISH_THRESHOLD = 20
        const val TARGET_ONE_TIME = 100
        const val SIGNED_ROTATION_SEC = 7 * 24 * 3600L // weekly
    }
}
