/*
 * Keeps two concurrent in-memory maps from token ids this side issued, and from owner-key and
 * token-id pairs it scanned, to expiry times.
 */
package com.jalrivan.app.invite

import java.util.concurrent.ConcurrentHashMap

// Expiry values are epoch seconds; expired entries are dropped on lookup.
class QrUsageCache {
    private val issued = ConcurrentHashMap<String, Long>()
    private val scanned = ConcurrentHashMap<String, Long>()

    fun markIssued(tid: String, expiry: Long) {
        issued[tid] = expiry
    }

    fun hasIssued(tid: String): Boolean {
        val expiry = issued[tid] ?: return false
        // An expiry equal to the current second still counts as valid, and only strictly earlier
        // ones are removed.
        if (expiry < System.currentTimeMillis() / 1000) {
            issued.remove(tid)
            return false
        }
        return true
    }

    fun markScanned(ownerPub: String, tid: String, expiry: Long) {
        // The key joins both parts with a pipe, so owner A with token 7 gives A|7.
        scanned["$ownerPub|$tid"] = expiry
    }

    fun hasScanned(ownerPub: String, tid: String): Boolean {
        val key = "$ownerPub|$tid"
        val expiry = scanned[key] ?: return false
        if (expiry < System.currentTimeMillis() / 1000) {
            scanned.remove(key)
            return false
        }
        return true
    }
}
