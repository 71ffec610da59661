/*
 * Runs onboarding: it creates a new identity from a fresh seed phrase or rebuilds one from a
 * phrase the user enters, saves it, then registers a username with the relay or skips that step.
 * Progress reaches the UI through three state flows: the main onboarding state, a backup-restore
 * overlay and hashcash progress. registerUsername reads the identity back from keyStore, so one of
 * the identity methods must finish first. Registering or skipping sets Complete and then starts a
 * backup restore whose result moves the overlay to Done or Failed.
 */
package com.jalrivan.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.jalrivan.app.backup.BackupManager
import com.jalrivan.app.crypto.KeyDerivation
import com.jalrivan.app.crypto.SeedPhrase
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.protocol.UserRecord
import com.jalrivan.app.storage.KeyStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * backupManager may be null, and then no restore is tried; afterUsernameRegistered runs only after
 * a registration the relay accepts.
 */
class OnboardingViewModel(
    private val keyStore: KeyStore,
    private val backupManager: BackupManager? = null,
    private val afterUsernameRegistered: (suspend () -> Unit)? = null,
) : ViewModel() {

    /**
     * Exposed without asStateFlow, unlike the other two flows.
     */
    private val _state = MutableStateFlow<OnboardingState>(OnboardingState.Idle)
    val state: StateFlow<OnboardingState> = _state

    private val _restoreOverlay = MutableStateFlow<RestoreOverlayState>(RestoreOverlayState.Hidden)
    val restoreOverlay: StateFlow<RestoreOverlayState> = _restoreOverlay.asStateFlow()

    // Hashcash progress, 0..1 (attempts relative to 2^difficulty).
    // Null when no solve is in flight.
    private val _powProgress = MutableStateFlow<Float?>(null)
    val powProgress: StateFlow<Float?> = _powProgress.asStateFlow()

    fun dismissRestoreOverlay() {
        _restoreOverlay.value = RestoreOverlayState.Hidden
    }

    /**
     * Saves the identity and the seed entropy before showing the words. This way a later
     * registerUsername finds the identity even if the user leaves the seed screen.
     */
    fun createIdentity(displayName: String) {
        viewModelScope.launch {
            try {
                val words = SeedPhrase.generate()
                // The words come straight from generate, so they are expected to convert back to
                // entropy here.
                val entropy = SeedPhrase.toEntropy(words)!!
                val derived = KeyDerivation.deriveFromSeed(entropy)
                val identity = Identity(
                    displayName = displayName.trim(),
                    identityKey = derived.identityKey,
                    signalIdentity = derived.signalIdentity,
                    seedPhrase = words,
                )
                keyStore.saveIdentity(identity)
                keyStore.saveSeedEntropy(entropy)
                _state.value = OnboardingState.ShowSeedPhrase(words)
            } catch (e: Exception) {
                _state.value = OnboardingState.Error(e.message ?: "Failed to create identity")
            }
        }
    }

    /**
     * Only changes the state; nothing checks that the user actually recorded the words.
     */
    fun confirmSeedPhrase() {
        _state.value = OnboardingState.ReadyForUsername
    }

    /**
     * Validation and the identity lookup run on the caller's thread, so a bad name sets Error
     * without starting a coroutine.
     */
    fun registerUsername(relay: RelayConnection, username: String) {
        val u = username.trim().lowercase()
        // Checked after trimming and lowercasing, so "  Alice_1 " becomes "alice_1" and passes,
        // while "ab" or "a-b" fails.
        if (!u.matches(Regex("^[a-z0-9_]{3,20}$"))) {
            _state.value = OnboardingState.Error("Use 3–20 chars, a-z, 0-9, _")
            return
        }
        val identity = keyStore.loadIdentity() ?: run {
            _state.value = OnboardingState.Error("Missing identity")
            return
        }
        viewModelScope.launch {
            _state.value = OnboardingState.RegisteringUsername
            try {
                // The timestamp is in Unix seconds and goes into the challenge, the signed payload
                // and the record as ts, so all three must use the same value.
                val registeredAt = System.currentTimeMillis() / 1000L
                val fpB64 = identity.signalIdentity.encodedIdentityPub
                val identityPubB64 = identity.identityKey.encodedPublicKey()

                // Hashcash difficulty in leading zero bits.
                val difficulty = 22
                // 1 shl 22 = 4,194,304 attempts, the expected work for 22 leading zero bits;
                // 2,097,152 attempts reports 0.5.
                val expectedWork = (1 shl difficulty).toFloat()
                val challenge = "$u|$identityPubB64|$registeredAt".toByteArray()
                _powProgress.value = 0f
                val nonceBytes = HashcashSolver.solveBytes(
                    payload = challenge,
                    difficulty = difficulty,
                    onProgress = { attempts ->
                        _powProgress.value = (attempts / expectedWork).coerceIn(0f, 0.99f)
                    },
                )
                _powProgress.value = 1f
                // The nonce uses URL-safe Base64 without padding, while the signature below uses
                // standard Base64. Verifiers must decode each one accordingly.
                val nonceB64 = java.util.Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(nonceBytes)

                // The signature covers every record field except home_nodes and the signature
                // itself. Field order and the "|" separator must match what verifiers rebuild.
                val payload = "$u|$identityPubB64|$fpB64|$registeredAt|$difficulty|$nonceB64"
                    .toByteArray()
                val sig = identity.identityKey.sign(payload)
                    .let { java.util.Base64.getEncoder().encodeToString(it) }

                // home_nodes is left empty, which is possible because it is not covered by the
                // signature.
                val record = UserRecord(
                    username = u,
                    pubkey = identityPubB64,
                    x25519_pub = fpB64,
                    home_nodes = emptyList(),
                    ts = registeredAt,
                    pow_difficulty = difficulty,
                    pow_nonce = nonceB64,
                    sig = sig,
                )
                // Wait for the relay's ack or error (15s budget).
                val result = awaitAckOrError(relay) { relay.sendRegisterUser(record) }
                if (result is AckOrError.Error) {
                    // Known relay reasons map to friendly text; any other reason, including
                    // "timeout" from awaitAckOrError, is shown as is.
                    val msg = when (result.reason) {
                        "taken" -> "Username @$u is taken"
                        "invalid_username" -> "Invalid username format"
                        "dht_unavailable" -> "Network unavailable, try again"
                        else -> "Register failed: ${result.reason}"
                    }
                    _state.value = OnboardingState.Error(msg)
                    return@launch
                }
                // Runs only after an Ack, so a taken name or a timeout never saves the username or
                // record.
                keyStore.saveUsername(u)
                keyStore.saveUserRecord(record)
                afterUsernameRegistered?.invoke()
                // Try to pull an existing backup before landing on the chat list.
                if (backupManager != null) {
                    // Set before Complete, so a UI that reacts to Complete already sees the
                    // overlay loading.
                    _restoreOverlay.value = RestoreOverlayState.Loading
                }
                _state.value = OnboardingState.Complete
                // Starts as a child of this coroutine, so the finally block clears hashcash
                // progress without waiting for the restore.
                launch { runRestore() }
            } catch (e: Exception) {
                _state.value = OnboardingState.Error(e.message ?: "Failed to register")
            } finally {
                // Runs on success, error, early return and cancellation alike, returning progress
                // to null.
                _powProgress.value = null
            }
        }
    }

    /**
     * Saves a null username and follows the same restore path as a successful registration,
     * without contacting the relay.
     */
    fun skipUsername() {
        keyStore.saveUsername(null)
        if (backupManager != null) {
            _restoreOverlay.value = RestoreOverlayState.Loading
        }
        _state.value = OnboardingState.Complete
        viewModelScope.launch { runRestore() }
    }

    private sealed class AckOrError {
        object Ack : AckOrError()
        data class Error(val reason: String) : AckOrError()
    }

    /**
     * Returns the first AckReceived or ErrorReceived seen on relay.events after subscribing,
     * whatever request it answers, or Error("timeout") after 15 s.
     */
    private suspend fun awaitAckOrError(
        relay: RelayConnection,
        trigger: () -> Unit,
    ): AckOrError {
        return withTimeoutOrNull(15_000L) {
            val deferred = kotlinx.coroutines.CompletableDeferred<AckOrError>()
            // The collector runs in viewModelScope rather than under the timeout, so it is
            // cancelled by hand in the finally block.
            val collector = viewModelScope.launch {
                relay.events.collect { evt ->
                    when (evt) {
                        is RelayEvent.AckReceived -> if (!deferred.isCompleted) deferred.complete(AckOrError.Ack)
                        is RelayEvent.ErrorReceived -> if (!deferred.isCompleted) deferred.complete(AckOrError.Error(evt.reason))
                        else -> Unit
                    }
                }
            }
            // The request is sent only after the collector is launched, so the reply can be
            // caught.
            trigger()
            try {
                deferred.await()
            } finally {
                collector.cancel()
            }
        } ?: AckOrError.Error("timeout")
    }

    /**
     * An invalid phrase sets Error without saving anything. A valid one goes straight to
     * ReadyForUsername, because the user already has the words.
     */
    fun restoreFromSeedPhrase(words: List<String>, displayName: String) {
        viewModelScope.launch {
            try {
                val entropy = SeedPhrase.toEntropy(words)
                if (entropy == null) {
                    _state.value = OnboardingState.Error("Invalid seed phrase")
                    return@launch
                }
                val derived = KeyDerivation.deriveFromSeed(entropy)
                val identity = Identity(
                    displayName = displayName.trim(),
                    identityKey = derived.identityKey,
                    signalIdentity = derived.signalIdentity,
                    seedPhrase = words,
                )
                keyStore.saveIdentity(identity)
                keyStore.saveSeedEntropy(entropy)
                _state.value = OnboardingState.ReadyForUsername
            } catch (e: Exception) {
                _state.value = OnboardingState.Error(e.message ?: "Failed to restore identity")
            }
        }
    }

    /**
     * Sets Done at once when there is no backupManager, so the overlay never stays on Loading.
     */
    private suspend fun runRestore() {
        val bm = backupManager ?: run {
            _restoreOverlay.value = RestoreOverlayState.Done
            return
        }
        _restoreOverlay.value = RestoreOverlayState.Loading

        // Subscribe before triggering the restore, then wait up to 8s for
        // the first terminal event. The collector is cancelled on either
        // hit or timeout.
        val event = withTimeoutOrNull(8_000) {
            coroutineScope {
                // async subscribes with first before tryRestore is called, so a terminal event
                // emitted during the call is still caught. On timeout, cancelling the scope also
                // cancels this wait.
                val deferred = async {
                    bm.events.first {
                        it is BackupManager.Event.RestoreSucceeded ||
                            it is BackupManager.Event.RestoreNotFound ||
                            it is BackupManager.Event.RestoreFailed
                    }
                }
                bm.tryRestore()
                deferred.await()
            }
        }
        // RestoreNotFound counts as Done just like success; only a failure or the 8 s timeout
        // (null) shows Failed.
        when (event) {
            is BackupManager.Event.RestoreSucceeded -> _restoreOverlay.value = RestoreOverlayState.Done
            is BackupManager.Event.RestoreNotFound -> _restoreOverlay.value = RestoreOverlayState.Done
            is BackupManager.Event.RestoreFailed -> _restoreOverlay.value = RestoreOverlayState.Failed(event.reason)
            null -> _restoreOverlay.value = RestoreOverlayState.Failed("timeout")
            else -> _restoreOverlay.value = RestoreOverlayState.Failed("unexpected")
        }
    }

    companion object {
        /**
         * Builds the ViewModel with the same optional dependencies, so callers can create it
         * through a ViewModelProvider.
         */
        fun factory(
            keyStore: KeyStore,
            backupManager: BackupManager? = null,
            afterUsernameRegistered: (suspend () -> Unit)? = null,
        ): ViewModelProvider.Factory = viewModelFactory {
            initializer { OnboardingViewModel(keyStore, backupManager, afterUsernameRegistered) }
        }
    }
}
