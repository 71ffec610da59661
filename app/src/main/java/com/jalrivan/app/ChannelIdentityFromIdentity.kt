/*
 * Adapts an Identity to ChannelIdentity. Every property read and every sign call goes back to
 * identityKey rather than caching a value.
 */
package com.jalrivan.app

import com.jalrivan.app.channels.ChannelIdentity
import com.jalrivan.app.model.Identity

class ChannelIdentityFromIdentity(private val identity: Identity) : ChannelIdentity {
    override val pubKeyB64: String get() = identity.identityKey.encodedPublicKey()
    override val pubKeyBytes: ByteArray get() = identity.identityKey.publicKeyBytes
    override val privKeyBytes: ByteArray get() = identity.identityKey.privateKeyBytes
    override fun sign(payload: ByteArray): ByteArray = identity.identityKey.sign(payload)
}
