/*
 * Revokes a contact by signing a revocation and saving it locally. It then sends the revocation to
 * the current relay, if one is set, and deletes every stored message with that contact.
 */
package com.jalrivan.app

import com.jalrivan.app.crypto.Canonical
import com.jalrivan.app.model.Identity
import com.jalrivan.app.protocol.PublishRevocationRequest

suspend fun revokeContactAndDeleteMessages(id: Identity, contactPubKey: String, container: AppContainer) {
    val ownerKey = id.identityKey.encodedPublicKey()
    // Unix time in seconds, not milliseconds.
    val timestamp = System.currentTimeMillis() / 1000
    // The signed input is built from the contact key alone.
    val sig = id.identityKey.sign(Canonical.revokeInput(contactPubKey))
    container.revocationStore.save(ownerKey, contactPubKey, timestamp, sig)
    // Published so the relay refuses the contact's messages.
    container.currentRelay?.publishRevocation(PublishRevocationRequest(ownerKey, contactPubKey, timestamp, sig))
    container.messageDao.deleteAllWith(contactPubKey)
}
