/*
 * Backs a contact's profile screen: load() reads the stored identity record and the mute flag off
 * the main thread and publishes one ContactProfileState. toggleVerified() and toggleMuted() write
 * a flipped flag to their store, then copy it into the current state. Both read the flag from
 * state, so before load() finishes they flip the constructor default.
 */
package com.jalrivan.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalrivan.app.model.Identity
import com.jalrivan.app.mute.MuteStore
import com.jalrivan.app.signal.SafetyNumber
import com.jalrivan.app.signal.stores.RoomIdentityKeyStore

import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.signal.libsignal.protocol.IdentityKey

class ContactProfileViewModel(
    private val selfIdentity: Identity,
    private val selfUsername: String?,
    private val contactPubKey: String,
    private val contactUsername: String?,
    private val contactDisplayName: String,
    private val identityStore: RoomIdentityKeyStore,
    private val muteStore: MuteStore,
    private val onBlockFn: suspend () -> Unit = {},
) : ViewModel() {

    // Every change replaces this value whole or through copy, so collectors of state see each
    // update.
    private val _state = MutableStateFlow(ContactProfileState())
    val state: StateFlow<ContactProfileState> = _state.asStateFlow()

    /** Load all contact profile data. */
    fun load() {
        viewModelScope.launch {
            // Store reads and key decoding run on Dispatchers.IO, and only the finished state is
            // assigned back.
            val newState = withContext(Dispatchers.IO) {
                val stored       = identityStore.loadRaw(contactPubKey)
                // With no stored record, the safety number stays empty, and verified,
                // lastChangedAt and firstSeenAt fall back to false and 0.
                val safetyNum    = if (stored != null) {
                    val srvKey = IdentityKey(stored.identityKey, 0)
                    // The decoded contactPubKey gives the remote Ed25519 key, and the stored bytes
                    // give the remote Signal identity.
                    val peerKeyBytes = Base64.getUrlDecoder().decode(contactPubKey)
                    SafetyNumber.compute(
                        localUsername        = selfUsername,
                        localEd25519Pub      = selfIdentity.identityKey.publicKeyBytes,
                        localSignalIdentity  = selfIdentity.signalIdentity.identityKeyPair.publicKey,
                        remoteUsername       = contactUsername,
                        remoteEd25519Pub     = peerKeyBytes,
                        remoteSignalIdentity = srvKey,
                    )
                } else ""

                ContactProfileState(
                    contactDisplayName,
                    contactUsername,
                    contactPubKey,
                    safetyNum,
                    stored?.verified ?: false,
                    muteStore.isContactMuted(contactPubKey),
                    stored?.lastChangedAt ?: 0L,
                    stored?.firstSeenAt ?: 0L,
                )
            }
            _state.value = newState
        }
    }

    /** Toggle the verified flag and persist it. */
    fun toggleVerified() {
        viewModelScope.launch {
            // The value is taken before the IO write, and state changes only after setVerified
            // returns.
            val newValue = !_state.value.verified
            withContext(Dispatchers.IO) {
                identityStore.setVerified(contactPubKey, newValue)
            }
            _state.value = _state.value.copy(verified = newValue)
        }
    }

    /** Toggle contact mute. Change takes effect immediately. */
    fun toggleMuted() {
        // There is no coroutine here, so the store and state both change before this returns.
        val newValue = !_state.value.muted
        muteStore.setContactMuted(contactPubKey, newValue)
        _state.value = _state.value.copy(muted = newValue)
    }

    /** Block this contact by running [onBlockFn]. */
    fun block() {
        viewModelScope.launch {
            onBlockFn()
        }
    }
}
