package com.jalrivan.app.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Store of media keys, keyed by `(callId, sender pubkey)`.
 * Keys are copied on the way in and on the way out.
 */
class MediaKeyStore {

    private val _keys = MutableStateFlow<Map<Pair<String, String>, ByteArray>>(emptyMap())

    /**
     * Exposes the stored arrays themselves, not copies; readers must not mutate them.
     */
    internal val keys: StateFlow<Map<Pair<String, String>, ByteArray>> = _keys

    /** Stores a copy of [key], replacing any prior key for this `(callId, pubkey)`. */
    fun put(callId: String, pubkey: String, key: ByteArray) {
        // A fresh array per put lets GroupCallKeyBridge detect new keys by reference.
        val k = key.copyOf()  // defensive copy
        _keys.value = _keys.value + ((callId to pubkey) to k)
    }

    /** Returns a copy of the key, or null if absent. */
    fun get(callId: String, pubkey: String): ByteArray? {
        return _keys.value[callId to pubkey]?.copyOf()
    }

    /** Drops all keys associated with [callId]. */
    fun clearCall(callId: String) {
        val current = _keys.value
        // Other calls' keys are kept; an unknown callId leaves the map unchanged.
        val updated = current.filterKeys { it.first != callId }
        _keys.value = updated
    }

    /** Forgets the key of one sender in [callId]. */
    fun forgetSender(callId: String, pubkey: String) {
        _keys.value = _keys.value - (callId to pubkey)
    }
}
