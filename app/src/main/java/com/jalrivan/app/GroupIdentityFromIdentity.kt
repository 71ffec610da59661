/*
 * Adapts an Identity to GroupIdentity. The public key and signing come from identityKey, and
 * deviceId is read from the container's keyStore on each access.
 */
package com.jalrivan.app

import com.jalrivan.app.groups.GroupIdentity
import com.jalrivan.app.model.Identity

class GroupIdentityFromIdentity(
    private val identity: Identity,
    private val container: AppContainer,
) : GroupIdentity {
    override val pubKeyB64: String get() = identity.identityKey.encodedPublicKey()
    override val deviceId: String get() = container.keyStore.deviceId()
    override fun sign(payload: ByteArray): ByteArray = identity.identityKey.sign(payload)
}
