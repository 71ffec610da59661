/*
 * Exposes a device id and public key, and signs byte payloads.
 */
package com.jalrivan.app.groups

interface GroupIdentity {
    val deviceId: String
    val pubKeyB64: String
    fun sign(payload: ByteArray): ByteArray
}
