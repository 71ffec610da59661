/*
 * Keeps an encrypted backup of the message tables and contact list on a relay, and restores it at
 * most once after the relay answers a fetch. Room table changes and key store changes mark the
 * state dirty and schedule a debounced flush, which pausing or connecting can trigger early. A
 * flush builds a snapshot, turns it into JSON, encrypts it with a key derived from the seed
 * entropy, signs it with the identity key and waits on the shared relay flow for an ack. A restore
 * sends a signed fetch, then decrypts, parses and owner-checks the blob before merging it into
 * Room and the key store. Every outcome is reported through events.
 */
package com.jalrivan.app.backup

import androidx.room.InvalidationTracker
import com.jalrivan.app.crypto.BackupBlobCodec
import com.jalrivan.app.crypto.KeyDerivation
import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.model.BackupSnapshot
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.storage.KeyStore
import com.jalrivan.app.storage.SecureKeyStore
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.serialization.json.Json

/**
 * The relay is reached only through the sendUpload and sendFetch callbacks, and its answers come
 * back on relayEvents; maxBlobBytes (5 × 1024 × 1024 = 5,242,880) limits the encrypted blob before
 * Base64.
 */
class BackupManager(
    private val db: MessageDatabase,
    private val keyStore: KeyStore,
    private val snapshotBuilder: BackupSnapshotBuilder,
    private val relayEvents: SharedFlow<RelayEvent>,
    private val sendUpload: (tsMs: Long, blobB64: String, sigB64: String) -> Unit,
    private val sendFetch: (tsMs: Long, sigB64: String) -> Unit,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val debounceMs: Long = 30_000L,
    private val ackTimeoutMs: Long = 15_000L,
    private val restoreTimeoutMs: Long = 30_000L,
    private val maxBlobBytes: Int = 5 * 1024 * 1024,
) {
    // Outcomes of flush and restore; the reason is a local code such as "no_seed", "timeout" or
    // "parse", or the relay's own error reason.
    sealed class Event {
        object FlushSucceeded : Event()
        data class FlushFailed(val reason: String) : Event()
        object FlushTooLarge : Event()
        object RestoreNotFound : Event()
        object RestoreSucceeded : Event()
        data class RestoreFailed(val reason: String) : Event()
    }

    // With no replay, events emitted while nobody collects are dropped; the 16 extra slots let
    // emit return without waiting on a slow collector until they fill.
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    // The pending delayed flush; each markDirty call cancels and replaces it.
    private var debounceJob: Job? = null
    // Set by markDirty and cleared only when the relay acks an upload, so any failed flush leaves
    // it set for a later retry.
    private val dirty = java.util.concurrent.atomic.AtomicBoolean(false)
    // Lets only one flushNow run at a time; a second caller returns at once instead of waiting.
    private val inflight = java.util.concurrent.atomic.AtomicBoolean(false)
    // True while a restored snapshot is written, so the Room observer does not treat those inserts
    // as new local changes.
    private val applyingSnapshot = java.util.concurrent.atomic.AtomicBoolean(false)

    // encodeDefaults writes default-valued fields too, and ignoreUnknownKeys lets restore accept
    // snapshots with fields this version does not know.
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    init {
        db.invalidationTracker.addObserver(
            object : InvalidationTracker.Observer(arrayOf("messages", "accept_receipts", "revocations")) {
                // Fires for writes to any of the three watched tables, except during
                // applySnapshot.
                override fun onInvalidated(tables: Set<String>) {
                    if (!applyingSnapshot.get()) markDirty()
                }
            },
        )
        // Changes kept in SecureKeyStore aren't seen by the Room observer above,
        // so the store reports them through its own dirty listener.
        if (keyStore is SecureKeyStore) {
            keyStore.dirtyListener = { markDirty() }
        }
    }

    // Debounces flushes: with the default 30 s, calls at 0 s and 10 s cancel the first timer and
    // flush once at 40 s.
    fun markDirty() {
        android.util.Log.w("BackupManager", "markDirty")
        dirty.set(true)
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(debounceMs)
            flushNow()
        }
    }

    // Drops the pending timer and flushes right away only when there are unsent changes.
    fun onAppPaused() {
        debounceJob?.cancel()
        if (dirty.get()) scope.launch { flushNow() }
    }

    // The flush and the restore run as separate coroutines, so both can wait on relayEvents at the
    // same time.
    fun onConnected() {
        android.util.Log.w("BackupManager", "onConnected dirty=${dirty.get()}")
        if (dirty.get()) scope.launch { flushNow() }
        scope.launch { tryRestore() }
    }

    fun flushNowForTest() {
        android.util.Log.w("BackupManager", "flushNowForTest invoked dirty=${dirty.get()}")
        scope.launch { flushNow() }
    }

    fun dirtyForTest(): Boolean = dirty.get()

    // Early returns still pass through finally, so inflight is always cleared.
    private suspend fun flushNow() {
        if (!inflight.compareAndSet(false, true)) {
            android.util.Log.w("BackupManager", "flushNow: SKIPPED inflight")
            return
        }
        android.util.Log.w("BackupManager", "flushNow: enter")
        try {
            val identity = keyStore.loadIdentity() ?: run {
                _events.emit(Event.FlushFailed("no_identity")); return
            }
            val seed = keyStore.loadSeedEntropy() ?: run {
                _events.emit(Event.FlushFailed("no_seed")); return
            }
            // The raw key bytes go into the cipher and both signature buffers, while the encoded
            // form is stored in the snapshot.
            val ownerPub = identity.identityKey.publicKeyBytes
            // Encoded form of the owner key; restore compares it with the snapshot's ownerPubB64.
            val ownerPubB64 = identity.identityKey.encodedPublicKey()
            // The key depends only on the seed, so the same seed derives the same key again during
            // restore.
            val key = KeyDerivation.deriveBackupKey(seed)

            val snap = snapshotBuilder.build(ownerPubB64, clock())
            android.util.Log.w("BackupManager", "flushNow: snap msgs=${snap.messages.size} contacts=${snap.contacts.size}")
            val plaintext = json.encodeToString(BackupSnapshot.serializer(), snap).toByteArray(Charsets.UTF_8)
            val sealed = BackupBlobCodec.encrypt(key, ownerPub, plaintext)

            // The size is checked on the sealed bytes; Base64 then adds about a third, so
            // 5,242,880 bytes become roughly 7 MB of text.
            if (sealed.size > maxBlobBytes) {
                _events.emit(Event.FlushTooLarge); return
            }

            // This timestamp is both sent with the upload and covered by the signature.
            val ts = clock()
            val blobB64 = Base64.getEncoder().encodeToString(sealed)
            val sig = identity.identityKey.sign(uploadSigBuf(ownerPub, ts, sealed))
            val sigB64 = Base64.getEncoder().encodeToString(sig)
            // The upload goes out once the listener is subscribed, so a fast ack cannot slip past.
            val ack = withTimeoutOrNull(ackTimeoutMs) {
                relayEvents.onSubscription { sendUpload(ts, blobB64, sigB64) }
                    .first { it is RelayEvent.BackupAckReceived || it is RelayEvent.BackupErrorReceived }
            }
            // Only an ack clears dirty; an error, a timeout or anything else emits FlushFailed and
            // keeps the changes pending.
            when (ack) {
                is RelayEvent.BackupAckReceived -> {
                    dirty.set(false)
                    _events.emit(Event.FlushSucceeded)
                }
                is RelayEvent.BackupErrorReceived -> _events.emit(Event.FlushFailed(ack.reason))
                null -> _events.emit(Event.FlushFailed("timeout"))
                else -> _events.emit(Event.FlushFailed("unexpected"))
            }
        } finally {
            inflight.set(false)
        }
    }

    // Also called directly; returns silently once a previous relay answer has been recorded.
    suspend fun tryRestore() {
        // Restore is attempted only once; the flag is set when the relay answers.
        if (keyStore.loadBackupRestoreAttempted()) return

        val identity = keyStore.loadIdentity() ?: run {
            _events.emit(Event.RestoreFailed("no_identity")); return
        }
        val seed = keyStore.loadSeedEntropy() ?: run {
            _events.emit(Event.RestoreFailed("no_seed")); return
        }
        val ownerPub = identity.identityKey.publicKeyBytes
        // Same encoded form as in flushNow, compared with the snapshot's owner.
        val ownerPubB64 = identity.identityKey.encodedPublicKey()
        // The signed timestamp is sent with the fetch so the relay can check the request.
        val ts = clock()
        val sig = identity.identityKey.sign(fetchSigBuf(ownerPub, ts))
        val sigB64 = Base64.getEncoder().encodeToString(sig)
        // Any relay answer, including an empty blob or an error, uses up the
        // restore attempt; a timeout leaves it for a later connect. The fetch goes out once the
        // listener is subscribed, so a fast answer cannot slip past.
        val resp = withTimeoutOrNull(restoreTimeoutMs) {
            relayEvents.onSubscription { sendFetch(ts, sigB64) }
                .first { it is RelayEvent.BackupBlobReceived || it is RelayEvent.BackupErrorReceived }
        }

        when (resp) {
            is RelayEvent.BackupBlobReceived -> {
                keyStore.setBackupRestoreAttempted(true)
                // A null blob means the relay holds no backup, which still uses up the attempt.
                val blobB64 = resp.blobB64 ?: run {
                    _events.emit(Event.RestoreNotFound); return
                }
                val key = KeyDerivation.deriveBackupKey(seed)
                val sealed = Base64.getDecoder().decode(blobB64)
                // A null result from decrypt is reported as a decrypt failure.
                val plain = BackupBlobCodec.decrypt(key, ownerPub, sealed)
                    ?: run { _events.emit(Event.RestoreFailed("decrypt")); return }
                val snap = try {
                    json.decodeFromString(BackupSnapshot.serializer(), String(plain, Charsets.UTF_8))
                } catch (e: Exception) {
                    _events.emit(Event.RestoreFailed("parse")); return
                }
                // Rejects a snapshot that decrypts but names another identity as its owner.
                if (snap.ownerPubB64 != ownerPubB64) {
                    _events.emit(Event.RestoreFailed("owner_mismatch")); return
                }
                applySnapshot(snap)
                _events.emit(Event.RestoreSucceeded)
            }
            is RelayEvent.BackupErrorReceived -> {
                keyStore.setBackupRestoreAttempted(true)
                _events.emit(Event.RestoreFailed(resp.reason))
            }
            null -> {
                _events.emit(Event.RestoreFailed("timeout"))
            }
            else -> _events.emit(Event.RestoreFailed("unexpected"))
        }
    }

    // applyingSnapshot is reset in finally even if an insert throws.
    private suspend fun applySnapshot(snap: BackupSnapshot) {
        applyingSnapshot.set(true)
        android.util.Log.w("BackupManager", "applySnapshot: enter msgs=${snap.messages.size} contacts=${snap.contacts.size}")
        try {
            withContext(Dispatchers.IO) {
                // The three inserts commit together or not at all.
                db.runInTransaction {
                    db.messageDao().insertAll(snap.messages.map { BackupRowMappers.fromRow(it) })
                    db.acceptReceiptDao().insertAll(snap.acceptReceipts.map { BackupRowMappers.fromRow(it) })
                    db.revocationDao().insertAll(snap.revocations.map { BackupRowMappers.fromRow(it) })
                }
                // Union by identityPubKey; local contacts are kept.
                val existingKeys = keyStore.loadContacts().map { it.identityPubKey }.toSet()
                val merged = keyStore.loadContacts() + snap.contacts.map { BackupRowMappers.fromRow(it) }.filter { it.identityPubKey !in existingKeys }
                keyStore.replaceContacts(merged)
                android.util.Log.w("BackupManager", "applySnapshot: done; room.findAll=${db.messageDao().findAll().size} contacts=${keyStore.loadContacts().size}")
            }
        } finally {
            applyingSnapshot.set(false)
        }
    }

    // Signed layout: UTF-8 domain tag, owner public key, 8-byte big-endian timestamp, then the
    // 32-byte SHA-256 of the sealed blob. A timestamp of 1 becomes seven zero bytes followed by
    // 01.
    private fun uploadSigBuf(ownerPub: ByteArray, tsMs: Long, blob: ByteArray): ByteArray {
        val tsBytes = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(tsMs).array()
        val blobHash = java.security.MessageDigest.getInstance("SHA-256").digest(blob)
        val domain = "jalrivan/backup-upload/v1".toByteArray(Charsets.UTF_8)
        return domain + ownerPub + tsBytes + blobHash
    }

    // Same layout as the upload buffer without the hash; the different domain tag keeps a fetch
    // signature from matching an upload buffer.
    private fun fetchSigBuf(ownerPub: ByteArray, tsMs: Long): ByteArray {
        val tsBytes = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(tsMs).array()
        val domain = "jalrivan/backup-fetch/v1".toByteArray(Charsets.UTF_8)
        return domain + ownerPub + tsBytes
    }
}
