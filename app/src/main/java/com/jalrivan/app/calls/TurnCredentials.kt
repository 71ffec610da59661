package com.jalrivan.app.calls

/** TURN credentials handed out by the relay. */
data class TurnCredentials(
    val turnUrl: String,
    val username: String,
    val password: String,
    val ttlSec: Int,
    val fetchedAtMs: Long = System.currentTimeMillis(),
) {
    /** Absolute expiry timestamp in ms. */
    fun expiresAtMs(): Long = fetchedAtMs + ttlSec * 1000L
}
