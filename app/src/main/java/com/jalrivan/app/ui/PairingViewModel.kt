package com.jalrivan.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrivan.app.backup.BackupManager
import com.jalrivan.app.crypto.CrockfordBase32
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.crypto.KeyDerivation
import com.jalrivan.app.crypto.PairingAckCodec
import com.jalrivan.app.crypto.PairingProtocol
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.model.PairingAck
import com.jalrivan.app.model.PairingContact
import com.jalrivan.app.model.PairingPayload
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.signal.SignalIdentity
import com.jalrivan.app.storage.KeyStore
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Shared ViewModel for the pairing screens.
 *
 * ### Source side
 * 1. `startAsSource(relay)` — generates the 12-char Crockford Base32 code,
 *    derives the session id, starts listening on the relay, begins the
 *    session, and renders a [PairingSourceState.WaitingForPeer] state.
 * 2. When the target joins, transitions to `Transferring`, serialises the
 *    [PairingPayload], encrypts it under the channel key, sends it via
 *    [RelayConnection.sendPairingRelay], and waits for the target's ack.
 * 3. On a valid ack, advances to `Confirmed`.
 * 4. On ack failure, shows a generic error.
 * 5. `wipeAndReset` clears the Keystore and moves the state machine to
 *    `Wiped`, which stops the relay listener.
 *
 * ### Target side
 * 1. `startAsTarget(code)` — normalises input, connects the relay under an
 *    ephemeral identity, joins the session, and receives the payload.
 * 2. Applies the payload: stores the identity derived from the seed through
 *    [KeyDerivation], the username, contacts and pending group/channel resync.
 * 3. Sends the ack and advances to `Done`. If a [BackupManager] is wired,
 *    the restore overlay shows while we wait up to 3 s for a restore event.
 */
class PairingViewModel(
    private val keyStore: KeyStore,
    private val relayFactory: (Identity) -> RelayConnection,
    private val backupManager: BackupManager? = null,
    private val localStateProvider: suspend () -> Pair<List<String>, List<String>> =
        { emptyList<String>() to emptyList<String>() },
) : ViewModel() {

    private val _source = MutableStateFlow<PairingSourceState>(PairingSourceState.Idle)
    val source: StateFlow<PairingSourceState> = _source

    private val _target = MutableStateFlow<PairingTargetState>(PairingTargetState.Idle)
    val target: StateFlow<PairingTargetState> = _target

    private val _restoreOverlay = MutableStateFlow<RestoreOverlayState>(RestoreOverlayState.Hidden)
    val restoreOverlay: StateFlow<RestoreOverlayState> = _restoreOverlay.asStateFlow()

    // ignoreUnknownKeys lets a peer add fields without breaking decoding here. encodeDefaults
    // writes default-valued fields too, so the peer receives every field.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // These are shared by the source and target flows; the most recent start overwrites them, and
    // cancel uses whichever was set last.
    private var activeRelay: RelayConnection? = null
    private var activeSessionId: String? = null

    // ---- Source-side API ----

    fun startAsSource(relay: RelayConnection) {
        val identity = keyStore.loadIdentity()
        if (identity == null) {
            _source.value = PairingSourceState.Error("missing_identity")
            return
        }
        val code = generateSourceCode()
        val sessionId = PairingProtocol.sessionId(code)
        activeSessionId = sessionId
        activeRelay = relay
        _source.value = PairingSourceState.WaitingForPeer(code, sessionId)

        viewModelScope.launch {
            val listenerJob = launch {
                relay.events.collect { event ->
                    when (event) {
                        is RelayEvent.PairingPeerJoinedReceived -> {
                            // Join notices for other session ids are ignored, so only a peer
                            // holding this code triggers the transfer.
                            if (event.sessionId == sessionId) {
                                _source.value = PairingSourceState.Transferring(code)
                                sendPayload(identity, relay, sessionId, code)
                            }
                        }
                        is RelayEvent.PairingDeliverReceived -> {
                            // A ciphertext is treated as the ack only after the payload has been
                            // sent. Deliveries arriving in any other state are ignored.
                            if (_source.value is PairingSourceState.WaitingAck) {
                                val ack = try {
                                    val key = PairingProtocol.channelKey(code)
                                    val plaintext = PairingProtocol.decrypt(
                                        key, event.nonce, event.ciphertext,
                                    )
                                    val decoded = json.decodeFromString(
                                        PairingAck.serializer(),
                                        String(plaintext, Charsets.UTF_8),
                                    )
                                    // A failed require, a decrypt failure or a JSON failure all
                                    // end as ack_decode_failed. A signature that decodes but does
                                    // not verify ends as ack_invalid.
                                    require(decoded.version == 1)
                                    require(decoded.sessionId == sessionId)
                                    PairingAckCodec.verify(
                                        identity.identityKey.publicKeyBytes,
                                        decoded.sessionId,
                                        decoded.timestamp,
                                        decoded.signatureB64,
                                    )
                                } catch (_: Exception) {
                                    _source.value = PairingSourceState.Error("ack_decode_failed")
                                    return@collect
                                }
                                _source.value = if (ack) {
                                    PairingSourceState.Confirmed(code)
                                } else {
                                    PairingSourceState.Error("ack_invalid")
                                }
                            }
                        }
                        is RelayEvent.ErrorReceived -> {
                            _source.value = PairingSourceState.Error(event.reason)
                        }
                        else -> { /* ignore */ }
                    }
                }
            }
            // Begin is sent only after the listener coroutine has been launched.
            relay.sendPairingBegin(sessionId)
            // Stop the listener once the source state reaches a terminal state.
            source.collect { state ->
                when (state) {
                    is PairingSourceState.Confirmed,
                    is PairingSourceState.Wiped,
                    is PairingSourceState.Cancelled,
                    is PairingSourceState.Error -> listenerJob.cancel()
                    else -> { /* still live */ }
                }
            }
        }
    }

    fun cancelSource() {
        val r = activeRelay
        val sid = activeSessionId
        // The cancel is sent only when a session was started. The Cancelled state stops the
        // listener either way.
        if (r != null && sid != null) r.sendPairingCancel(sid)
        _source.value = PairingSourceState.Cancelled
        activeRelay = null
        activeSessionId = null
    }

    /**
     * Clear the Keystore and reset to the wipe state.
     */
    fun wipeAndReset() {
        keyStore.clear()
        // Wiped is a terminal source state, so setting it stops the source listener.
        _source.value = PairingSourceState.Wiped
        activeRelay = null
        activeSessionId = null
    }

    private suspend fun sendPayload(
        identity: Identity,
        relay: RelayConnection,
        sessionId: String,
        code: String,
    ) {
        // A missing seed sets Error, which also stops the source listener.
        val seed = keyStore.loadSeedEntropy()
        if (seed == null) {
            _source.value = PairingSourceState.Error("missing_seed")
            return
        }
        // Group and channel lists are sent so the target can store them as a pending resync.
        val (groups, channels) = localStateProvider()
        val payload = PairingPayload(
            version = 1,
            seedEntropyB64 = Base64.getEncoder().encodeToString(seed),
            username = keyStore.loadUsername(),
            displayName = identity.displayName,
            contacts = keyStore.loadContacts().map { c ->
                PairingContact(c.identityPubKey, null, c.displayName, false)
            },
            groups = groups,
            channels = channels,
        )
        val plaintext = json.encodeToString(PairingPayload.serializer(), payload)
            .toByteArray(Charsets.UTF_8)
        val key = PairingProtocol.channelKey(code)
        val enc = PairingProtocol.encrypt(key, plaintext)
        relay.sendPairingRelay(sessionId, enc.first, enc.second)
        _source.value = PairingSourceState.WaitingAck(code)
    }

    // ---- Target-side API ----

    fun startAsTarget(codeInput: String, onComplete: () -> Unit) {
        // Input that normalize rejects is reported as invalid_code before any relay is created.
        val normalized = try {
            CrockfordBase32.normalize(codeInput)
        } catch (_: IllegalArgumentException) {
            _target.value = PairingTargetState.Error("invalid_code")
            return
        }
        viewModelScope.launch {
            _target.value = PairingTargetState.Connecting
            val ephemeralId = buildEphemeralIdentity()
            val relay = relayFactory(ephemeralId)
            activeRelay = relay
            val sessionId = PairingProtocol.sessionId(normalized)
            activeSessionId = sessionId

            val listenerJob = launch {
                relay.events.collect { ev ->
                    when (ev) {
                        is RelayEvent.AckReceived -> {
                            // An ack while joining means the join was accepted.
                            if (_target.value is PairingTargetState.Joining) {
                                _target.value = PairingTargetState.Receiving
                            }
                        }
                        is RelayEvent.ErrorReceived -> {
                            _target.value = PairingTargetState.Error(ev.reason)
                        }
                        is RelayEvent.PairingDeliverReceived -> {
                            // Any exception from decryption, decoding or applying the payload ends
                            // as decrypt_failed.
                            _target.value = PairingTargetState.Decrypting
                            try {
                                val key = PairingProtocol.channelKey(normalized)
                                val plaintext = PairingProtocol.decrypt(
                                    key, ev.nonce, ev.ciphertext,
                                )
                                val payload = json.decodeFromString(
                                    PairingPayload.serializer(),
                                    String(plaintext, Charsets.UTF_8),
                                )
                                applyPayload(payload, relay, sessionId, normalized)
                                // The overlay is set to Loading before the state becomes Done, so
                                // the UI sees the overlay as soon as it reacts to Done.
                                if (backupManager != null) {
                                    _restoreOverlay.value = RestoreOverlayState.Loading
                                }
                                _target.value = PairingTargetState.Done
                                // Run the restore attempt on a separate
                                // coroutine; the overlay transitions to
                                // Done/Failed asynchronously.
                                viewModelScope.launch {
                                    runRestore()
                                }
                            } catch (_: Exception) {
                                _target.value = PairingTargetState.Error("decrypt_failed")
                            }
                        }
                        else -> { /* ignore */ }
                    }
                }
            }

            // A connect or join failure cancels the listener here, because the terminal-state
            // collector below is never reached.
            try {
                relay.connect()
                _target.value = PairingTargetState.Joining
                relay.sendPairingJoin(sessionId)
            } catch (e: Exception) {
                _target.value = PairingTargetState.Error(e.message ?: "connect_failed")
                listenerJob.cancel()
                relay.disconnect()
                return@launch
            }
            // Stop the listener once the target reaches Done / Error / Idle (cancelled).
            // Done has already torn down the connection in applyPayload.
            target.collect { state ->
                if (state is PairingTargetState.Done || state is PairingTargetState.Error ||
                    state is PairingTargetState.Idle
                ) {
                    listenerJob.cancel()
                    if (state !is PairingTargetState.Done) relay.disconnect()
                }
            }
        }
    }

    fun cancelTarget() {
        val r = activeRelay
        val sid = activeSessionId
        if (r != null && sid != null) r.sendPairingCancel(sid)
        _target.value = PairingTargetState.Idle
        activeRelay = null
        activeSessionId = null
    }

    // relayFactory needs an Identity to connect. This one is never stored, and applyPayload
    // replaces it with the seed-derived identity.
    private fun buildEphemeralIdentity(): Identity {
        // Until the seed arrives, the target connects to the relay under a
        // freshly generated identity.
        val id = IdentityKey.generate()
        val signal = SignalIdentity.generate()
        return Identity(
            "pairing-ephemeral",
            id,
            signal,
            emptyList(),
        )
    }

    /**
     * Dismiss the in-place "Restoring identity…" overlay by transitioning
     * the state to [RestoreOverlayState.Hidden].
     */
    fun dismissRestoreOverlay() {
        _restoreOverlay.value = RestoreOverlayState.Hidden
    }

    /**
     * Kick off the backup restore attempt and wait (up to 3 s) for a
     * [BackupManager.Event.RestoreSucceeded] / [BackupManager.Event.RestoreNotFound]
     * / [BackupManager.Event.RestoreFailed]. Publishes the result into
     * [_restoreOverlay].
     *
     * If no [BackupManager] was wired, the overlay transitions to
     * [RestoreOverlayState.Done] immediately so the UI does not hang.
     */
    private suspend fun runRestore() {
        val bm = backupManager
        if (bm == null) {
            _restoreOverlay.value = RestoreOverlayState.Done
            return
        }
        _restoreOverlay.value = RestoreOverlayState.Loading
        // The 3,000 ms limit covers both tryRestore and the wait for an event. Running out yields
        // null, which becomes Failed("timeout").
        val result = withTimeoutOrNull(3_000L) {
            coroutineScope {
                // The waiter is created before tryRestore is called, so the wait for a result is
                // set up alongside the restore rather than after it returns.
                val waiter = async {
                    bm.events.first {
                        it is com.jalrivan.app.backup.BackupManager.Event.RestoreSucceeded ||
                            it is com.jalrivan.app.backup.BackupManager.Event.RestoreNotFound ||
                            it is com.jalrivan.app.backup.BackupManager.Event.RestoreFailed
                    }
                }
                bm.tryRestore()
                waiter.await()
            }
        }
        _restoreOverlay.value = when (result) {
            is com.jalrivan.app.backup.BackupManager.Event.RestoreSucceeded ->
                RestoreOverlayState.Done
            is com.jalrivan.app.backup.BackupManager.Event.RestoreNotFound ->
                RestoreOverlayState.Done
            is com.jalrivan.app.backup.BackupManager.Event.RestoreFailed ->
                RestoreOverlayState.Failed(result.reason)
            null ->
                // Timed out waiting for a restore event.
                RestoreOverlayState.Failed("timeout")
            else ->
                // Any other event ends as a failure rather than hanging.
                RestoreOverlayState.Failed("unexpected")
        }
    }

    private fun applyPayload(
        payload: PairingPayload,
        relay: RelayConnection,
        sessionId: String,
        code: String,
    ) {
        // The version is checked before keyStore.clear(), so an unsupported payload throws and
        // leaves the existing store untouched. The caller reports it as decrypt_failed.
        require(payload.version == 1) { "unsupported payload version ${payload.version}" }
        val seed = Base64.getDecoder().decode(payload.seedEntropyB64)
        val identity = KeyDerivation.deriveFromSeed(seed).let {
            Identity(
                payload.displayName,
                it.identityKey,
                it.signalIdentity,
                emptyList(),
            )
        }
        // Everything already stored on this device is cleared first, then replaced. Clearing after
        // the saves would erase the freshly paired identity.
        keyStore.clear()
        keyStore.saveIdentity(identity)
        keyStore.saveSeedEntropy(seed)
        keyStore.saveUsername(payload.username)
        keyStore.savePendingPairingResync(payload.groups, payload.channels)
        for (c in payload.contacts) {
            keyStore.saveContact(
                Contact(
                    c.displayName,
                    c.pubkeyB64,
                    "",
                )
            )
        }

        // Send ack.
        val ts = System.currentTimeMillis() / 1000
        // The ack is signed with the key derived from the received seed. The source verifies it
        // against its own identity public key, so it passes only when KeyDerivation reproduces
        // that key.
        val ack = PairingAckCodec.sign(identity.identityKey, sessionId, ts)
        val ackBytes = json.encodeToString(PairingAck.serializer(), ack)
            .toByteArray(Charsets.UTF_8)
        val key = PairingProtocol.channelKey(code)
        val enc = PairingProtocol.encrypt(key, ackBytes)
        relay.sendPairingRelay(sessionId, enc.first, enc.second)

        // Tear down the ephemeral target connection.
        relay.disconnect()
    }

    companion object {
        /** Generate a fresh 12-char (60-bit) Crockford Base32 code. */
        fun generateSourceCode(): String = CrockfordBase32.generateCode(12)

        /** Format as XXXX-XXXX-XXXX. */
        fun formatCode(code: String): String {
            // Any length other than 12 throws IllegalArgumentException. For example,
            // "ABCD1234EFGH" becomes "ABCD-1234-EFGH".
            require(code.length == 12)
            return "${code.substring(0, 4)}-${code.substring(4, 8)}-${code.substring(8, 12)}"
        }
    }
}
