/*
 * Persists the user's identity, contacts, username, user record, relay list, seed entropy and
 * resync bookkeeping as entries in one encrypted preferences file, which is opened lazily on first
 * access. Binary material is Base64-encoded before it is written and decoded on read. Each contact
 * is stored as several entries named after its identity public key, plus a comma-joined index of
 * those keys. saveContact, removeContact and replaceContacts rewrite that index together with the
 * entries. Every write goes through apply, so it is queued rather than awaited, and contact
 * changes notify dirtyListener unless replaceContacts has suspended it.
 */
package com.jalrivan.app.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.jalrivan.app.BuildConfig
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.UserRecord
import com.jalrivan.app.signal.SignalIdentity
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * [KeyStore] backed by [EncryptedSharedPreferences].
 * Keys are stored as Base64 strings; the underlying encryption uses
 * Android Keystore-backed AES-256-GCM, so the raw bytes are never
 * written to disk in plaintext.
 */
class SecureKeyStore(context: Context) : KeyStore {

    // Created lazily so EncryptedSharedPreferences.create runs on first use
    // rather than when the instance is constructed.
    private val prefs: SharedPreferences by lazy { createPrefs(context) }
    /**
     * Standard padded Base64 is used for key material and seed entropy, while deviceId builds its
     * own URL-safe unpadded encoder.
     */
    private val encoder = Base64.getEncoder()
    private val decoder = Base64.getDecoder()

    /**
     * Creates the encrypted preference file. This uses Android Keystore-backed AES-256-GCM.
     * Any exception from creation propagates to the first access of [prefs].
     */
    private fun createPrefs(context: Context): SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            "jalrivan_secure_prefs",
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    // -- identity ------------------------------------------------------------------------------

    override fun hasIdentity(): Boolean = prefs.contains(KEY_ID_PRIV)

    /**
     * Only the identity private key bytes, the serialized Signal identity and the display name are
     * written, so the last constructor argument in loadIdentity has nothing stored to restore and
     * is rebuilt as an empty list.
     */
    override fun saveIdentity(identity: Identity) {
        // Also drops the legacy encryption key.
        prefs.edit()
            .putString(KEY_ID_PRIV, encoder.encodeToString(identity.identityKey.privateKeyBytes))
            .putString(KEY_SIGNAL_IDENTITY_PAIR, encoder.encodeToString(identity.signalIdentity.serialize()))
            .putString(KEY_DISPLAY_NAME, identity.displayName)
            .remove(KEY_ENC_PRIV)
            .apply()
    }

    override fun loadIdentity(): Identity? {
        // All three entries must be present, and the method returns null as soon as any one of
        // them is missing.
        val idPriv = prefs.getString(KEY_ID_PRIV, null) ?: return null
        val signalSerialized = prefs.getString(KEY_SIGNAL_IDENTITY_PAIR, null) ?: return null
        val displayName = prefs.getString(KEY_DISPLAY_NAME, null) ?: return null
        return Identity(
            displayName,
            IdentityKey.fromPrivateKeyBytes(decoder.decode(idPriv)),
            SignalIdentity.fromBytes(decoder.decode(signalSerialized)),
            emptyList(),
        )
    }

    /**
     * On the first call, 16 random bytes become a 22-character URL-safe string (128 bits at 6 bits
     * per character rounds up to 22 with no padding); that string is stored and returned unchanged
     * on later calls.
     */
    override fun deviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        val value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        prefs.edit().putString(KEY_DEVICE_ID, value).apply()
        return value
    }

    /**
     * The !! throws NullPointerException when no complete identity is stored, so an identity must
     * be saved before this is called.
     */
    override fun deviceSignalIdentity(): SignalIdentity =
        loadIdentity()!!.signalIdentity

    // -- contacts ------------------------------------------------------------------------------

    /**
     * Stored as a single comma-delimited string under [KEY_CONTACTS_INDEX].
     * The index is only ever written by [saveContact]/[removeContact]/[replaceContacts],
     * which is what makes the serialization below safe — anything else writing
     * this key directly would need the same guarantee.
     */
    override fun saveContact(contact: Contact) {
        val pubKey = contact.identityPubKey
        // The index is split on commas, so a key such as "a,b" would read back as two keys;
        // require throws IllegalArgumentException instead.
        require(!pubKey.contains(',')) { "identityPubKey must not contain commas" }
        // The set keeps the index free of duplicates and appends a new key at the end, so saving
        // an existing contact again only overwrites its entries.
        val keys = loadContactKeys().toMutableSet().apply { add(pubKey) }
        // A null profileSentAt is written as -1, which loadContacts maps back to null, and the
        // older _enc entry for this key is removed so that only _signal remains.
        prefs.edit()
            .putString(KEY_CONTACTS_INDEX, keys.joinToString(","))
            .putString("contact_${pubKey}_name", contact.displayName)
            .putString("contact_${pubKey}_signal", contact.signalIdentityPub)
            .putString(
                "contact_${pubKey}_profile_name",
                contact.profileName
            )
            .putLong(
                "contact_${pubKey}_profile_sent_at",
                contact.profileSentAt ?: -1L
            )
            .remove("contact_${pubKey}_enc")
            .apply()
        // The listener runs on the caller's thread right after the edit is queued.
        dirtyListener?.invoke()
    }

    override fun loadContacts(): List<Contact> = loadContactKeys().mapNotNull { pubKey ->
        val name = prefs.getString("contact_${pubKey}_name", null) ?: return@mapNotNull null
        // Falls back to the _enc entry when _signal is absent; a contact that has neither entry is
        // dropped.
        val signalPub = prefs.getString("contact_${pubKey}_signal", null)
            ?: prefs.getString("contact_${pubKey}_enc", null)
            ?: return@mapNotNull null
        val profileName = prefs.getString("contact_${pubKey}_profile_name", null)
        // The -1 sentinel, like any negative value, comes back as null.
        val profileSentAt =
            prefs.getLong("contact_${pubKey}_profile_sent_at", -1L).takeIf { it >= 0 }
        Contact(name, pubKey, signalPub, profileName, profileSentAt)
    }

    override fun removeContact(identityPubKey: String) {
        // Removing a key that is not in the index still rewrites the index and still fires the
        // listener.
        val keys = loadContactKeys().toMutableSet().apply { remove(identityPubKey) }
        prefs.edit()
            .putString(KEY_CONTACTS_INDEX, keys.joinToString(","))
            .remove("contact_${identityPubKey}_name")
            .remove("contact_${identityPubKey}_enc")
            .remove("contact_${identityPubKey}_signal")
            .remove("contact_${identityPubKey}_profile_name")
            .remove("contact_${identityPubKey}_profile_sent_at")
            .apply()
        dirtyListener?.invoke()
    }

    // -- username --------------------------------------------------------------------------

    override fun saveUsername(username: String?) {
        prefs.edit().apply {
            // A null username removes the entry, so loadUsername then returns null.
            if (username == null) remove(KEY_USERNAME) else putString(KEY_USERNAME, username)
        }.apply()
    }

    override fun loadUsername(): String? = prefs.getString(KEY_USERNAME, null)

    override fun saveUserRecord(record: UserRecord) {
        prefs.edit()
            .putString(KEY_USER_RECORD, Json.encodeToString(UserRecord.serializer(), record))
            .apply()
    }

    override fun loadUserRecord(): UserRecord? {
        val raw = prefs.getString(KEY_USER_RECORD, null) ?: return null
        // Malformed or incompatible JSON yields null instead of throwing.
        return runCatching { Json.decodeFromString(UserRecord.serializer(), raw) }.getOrNull()
    }

    // -- relay -----------------------------------------------------------------------------

    override fun saveRelayUrl(url: String) {
        prefs.edit().putString(KEY_RELAY_URL, url).apply()
    }

    /**
     * Falls back to the first default relay, and first() throws NoSuchElementException if
     * DEFAULT_RELAY_URLS has no non-blank entry.
     */
    override fun loadRelayUrl(): String = prefs.getString(KEY_RELAY_URL, null) ?: defaultRelayUrls().first()

    override fun saveRelayUrls(urls: List<String>) {
        // An empty list is stored as an empty string, which loadRelayUrls treats as absent.
        prefs.edit()
            .putString(KEY_RELAY_URLS, urls.joinToString(","))
            .apply()
    }

    // Split on commas and trim whitespace; falls back to the single relay, then the defaults.
    override fun loadRelayUrls(): List<String> {
        val raw = prefs.getString(KEY_RELAY_URLS, null)

        // Example: " a , ,b" splits to [" a ", " ", "b"], then trims and filters to ["a", "b"]; a
        // blank value falls through to the fallbacks below.
        if (raw != null && raw.isNotBlank()) {
            return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }

        val singleRelay = prefs.getString(KEY_RELAY_URL, null)
        // The single relay is returned on its own and is not merged with the defaults.
        if (singleRelay != null) {
            return listOf(singleRelay)
        }

        return defaultRelayUrls()
    }

    private fun defaultRelayUrls(): List<String> {
        return BuildConfig.DEFAULT_RELAY_URLS
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    // -- seed -----------------------------------------------------------------------------

    override fun saveSeedEntropy(seed: ByteArray) {
        // require throws IllegalArgumentException for any other length, so nothing is written.
        require(seed.size == 16) { "seed must be 16 bytes" }
        prefs.edit().putString(KEY_SEED_ENTROPY, encoder.encodeToString(seed)).apply()
    }

    override fun loadSeedEntropy(): ByteArray? =
        prefs.getString(KEY_SEED_ENTROPY, null)?.let { decoder.decode(it) }

    // -- backup restore --------------------------------------------------------------------

    override fun replaceContacts(contacts: List<Contact>) {
        // Wipe the old index and its entries, then write the new set.
        val existing = loadContactKeys()
        // This wipe is applied as its own edit before any saveContact runs, and apply updates the
        // in-memory view at once, so each later loadContactKeys starts from an empty index.
        val edit = prefs.edit()
        for (key in existing) {
            edit.remove("contact_${key}_name")
            edit.remove("contact_${key}_signal")
            edit.remove("contact_${key}_enc")
        }
        edit.remove(KEY_CONTACTS_INDEX)
        edit.apply()

        // Suppress the dirty listener while the new set is saved.
        val savedListener = dirtyListener
        // Otherwise each saveContact would fire the listener once per contact; with it cleared,
        // the replacement fires no notification at all.
        dirtyListener = null

        // The finally block restores the listener even when a saveContact throws on a comma key,
        // and any contacts saved before that point stay written.
        try { contacts.forEach { saveContact(it) } } finally {
            // Restore dirtyListener so later saves still trigger it.
            this.dirtyListener = savedListener
        }
    }

    /**
     * Returns false when the flag was never set, including after clear().
     */
    override fun loadBackupRestoreAttempted(): Boolean = prefs.getBoolean(KEY_BACKUP_RESTORE_ATTEMPTED, false)
    override fun setBackupRestoreAttempted(value: Boolean) {
        prefs.edit().putBoolean(KEY_BACKUP_RESTORE_ATTEMPTED, value).apply()
    }

    // -- pending pairing-resync -------------------------------------------------------

    override fun savePendingPairingResync(groups: List<String>, channels: List<String>) {
        // Ids are joined with commas, so an empty list is stored as an empty string and reads back
        // as an empty list.
        prefs.edit()
            .putString(KEY_PENDING_PAIR_GROUPS, groups.joinToString(","))
            .putString(KEY_PENDING_PAIR_CHANNELS, channels.joinToString(","))
            .apply()
    }

    /**
     * Example: "g1,,g2" gives [g1, g2], and an absent key gives []; entries are not trimmed, so "
     * g1" keeps its space.
     */
    private fun loadPendingPairingResyncSplit(key: String): List<String> =
        prefs.getString(key, null)
            ?.split(",")
            ?.filter { it.isNotBlank() }
            ?: emptyList()

    override fun loadPendingPairingResync(): Pair<List<String>, List<String>> =
        loadPendingPairingResyncSplit(KEY_PENDING_PAIR_GROUPS) to
                loadPendingPairingResyncSplit(KEY_PENDING_PAIR_CHANNELS)

    override fun clearPendingPairingResync() {
        prefs.edit()
            .remove(KEY_PENDING_PAIR_GROUPS)
            .remove(KEY_PENDING_PAIR_CHANNELS)
            .apply()
    }

    // -- nuke ------------------------------------------------------------------------------

    override fun clear() {
        // This removes every entry, including the device id, so the next deviceId call generates a
        // new value.
        prefs.edit().clear().apply()
    }

    @Volatile
    var dirtyListener: (() -> Unit)? = null

    /** Reads the comma-delimited contact index. */
    private fun loadContactKeys(): List<String> =
        (prefs.getString(KEY_CONTACTS_INDEX, "") ?: "").let { raw ->
            if (raw.isBlank()) emptyList() else raw.split(",")
        }

    /**
     * These strings are the stored entry names, so renaming one leaves existing data under the old
     * name unread; the per-contact names are built inline from each public key.
     */
    private companion object {
        const val KEY_ID_PRIV = "identity_priv"
        const val KEY_SIGNAL_IDENTITY_PAIR = "signal_identity_pair"
        const val KEY_DISPLAY_NAME = "display_name"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_CONTACTS_INDEX = "contact_keys"
        const val KEY_USERNAME = "username"
        const val KEY_USER_RECORD = "user_record"
        const val KEY_RELAY_URL = "relay_url"
        const val KEY_RELAY_URLS = "relay_urls"
        const val KEY_SEED_ENTROPY = "seed_entropy"

        // Legacy key, removed when the identity is saved.
        const val KEY_ENC_PRIV = "encryption_priv"
        const val KEY_BACKUP_RESTORE_ATTEMPTED = "backup_restore_attempted"

        // Pending pairing-resync: the group and channel ids still awaiting resync.
        const val KEY_PENDING_PAIR_GROUPS = "pending_pair_groups"
        const val KEY_PENDING_PAIR_CHANNELS = "pending_pair_channels"
    }
}
