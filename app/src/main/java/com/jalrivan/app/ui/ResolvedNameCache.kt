package com.jalrivan.app.ui

import java.util.concurrent.ConcurrentHashMap

/**
 * Maps a public key to its resolved display name. In-memory only.
 */
object ResolvedNameCache {
    /**
     * Threads can put and get without locking; a later put replaces the earlier name.
     */
    private val names = ConcurrentHashMap<String, String>()
    fun put(pubKey: String, name: String) { names[pubKey] = name }
    fun get(pubKey: String): String? = names[pubKey]
}
