package com.jalrivan.app.calls

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Forwards media keys from [MediaKeyStore] to [GroupCallKeyProvider].
 *
 * Collects the store's keys and calls `setMediaKey(pubkey, key)` for every entry
 * of the active call whose key has not been delivered yet. Entries for other calls
 * are skipped.
 */
class GroupCallKeyBridge(
    private val store: MediaKeyStore,
    private val provider: GroupCallKeyProvider,
    private val activeCallId: String,
) {
    // Keys that the provider has accepted, by participant pubkey.
    private val delivered = mutableMapOf<String, ByteArray>()

    /**
     * Runs until scope is cancelled; StateFlow collection never completes by itself.
     */
    fun start(scope: CoroutineScope): Job = scope.launch {
        // Each emission is the full map, and StateFlow may skip intermediate values, so only the
        // latest key per sender is sure to be delivered.
        store.keys.collect { snapshot ->
            for ((k, candidate) in snapshot) {
                val (cid, pk) = k
                if (cid != activeCallId) continue
                // Reference compare: MediaKeyStore.put stores a fresh copy, so a new
                // key always arrives as a new array.
                if (delivered[pk] === candidate) continue
                // A rejected key is not recorded, so it is tried again on the next emission.
                if (!provider.setMediaKey(pk, candidate)) {
                    // Logs the pubkey and key length, not the key bytes.
                    Log.w("GroupCallKeyBridge", "setKey rejected for $pk (len=${candidate.size})")
                    continue
                }
                delivered[pk] = candidate
            }
        }
    }
}
