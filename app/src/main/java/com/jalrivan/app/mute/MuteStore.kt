package com.jalrivan.app.mute

import android.content.Context
import android.content.SharedPreferences

/**
 * Purely-local mute registry for contacts and groups, kept in a dedicated
 * SharedPreferences file as sets of ids. Reads are exposed as plain booleans.
 */
class MuteStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isContactMuted(pubkey: String): Boolean = idSet(KEY_CONTACTS).contains(pubkey)

    fun isGroupMuted(groupId: String): Boolean = idSet(KEY_GROUPS).contains(groupId)

    fun setContactMuted(pubkey: String, muted: Boolean) = mutate(KEY_CONTACTS, pubkey, muted)

    fun setGroupMuted(groupId: String, muted: Boolean) = mutate(KEY_GROUPS, groupId, muted)

    /**
     * A missing key reads as an empty set, so nothing counts as muted until first set.
     */
    private fun idSet(key: String): Set<String> = prefs.getStringSet(key, emptySet()) ?: emptySet()

    private fun mutate(key: String, id: String, on: Boolean) {
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // then stored.
        val next = idSet(key).toMutableSet()
        if (on) next.add(id) else next.remove(id)
        // apply(), not commit(): the write happens asynchronously.
        prefs.edit().putStringSet(key, next).apply()
    }

    companion object {
        private const val PREFS = "mutes"
        private const val KEY_CONTACTS = "muted_contacts"
        private const val KEY_GROUPS = "muted_groups"
    }
}
