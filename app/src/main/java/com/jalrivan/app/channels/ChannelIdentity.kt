/*
 * Describes a channel's key material and a signing operation over raw payload bytes.
 */
package com.jalrivan.app.channels

interface ChannelIdentity {
    fun sign(payload: ByteArray): ByteArray
    val privKeyBytes: ByteArray
    val pubKeyBytes: ByteArray
    val pubKeyB64: String
}
