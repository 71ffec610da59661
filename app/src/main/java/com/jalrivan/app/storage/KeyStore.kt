package com.jalrivan.app.storage

import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.UserRecord
import com.jalrivan.app.signal.SignalIdentity

/**
 * Abstraction over persistent identity/key storage.
 */
interface KeyStore {
    fun hasIdentity(): Boolean
    fun loadIdentity(): Identity?
    fun saveIdentity(identity: Identity)
    /**
     * Every implementation that does not override this returns the same fixed id.
     */
    fun deviceId(): String = "device-1"
    /**
     * Throws NullPointerException when no identity is stored.
     */
    fun deviceSignalIdentity(): SignalIdentity =
        loadIdentity()!!.signalIdentity

    fun saveContact(contact: Contact)
    fun loadContacts(): List<Contact>
    fun removeContact(identityPubKey: String)

    fun saveUsername(username: String?)
    fun loadUsername(): String?

    fun saveUserRecord(record: UserRecord)
    fun loadUserRecord(): UserRecord?

    fun saveRelayUrl(url: String)
    fun loadRelayUrl(): String

    fun saveRelayUrls(urls: List<String>)
    fun loadRelayUrls(): List<String>
    fun saveSeedEntropy(seed: ByteArray)
    fun loadSeedEntropy(): ByteArray?

    /** Replace the whole contact set. */
    fun replaceContacts(contacts: List<Contact>)

    fun loadBackupRestoreAttempted(): Boolean
    fun setBackupRestoreAttempted(value: Boolean)

    /**
     * Persist the group and channel ids whose pairing resync is still pending.
     * Cleared via [clearPendingPairingResync].
     * Default empty/no-op so implementations need not override.
     */
    fun savePendingPairingResync(groups: List<String>, channels: List<String>) {}
    /**
     * The default reports nothing pending: both lists are empty.
     */
    fun loadPendingPairingResync(): Pair<List<String>, List<String>> = emptyList<String>() to emptyList()
    fun clearPendingPairingResync() {}

    fun clear()
}
