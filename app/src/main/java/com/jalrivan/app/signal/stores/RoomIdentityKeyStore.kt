package com.jalrivan.app.signal.stores

import com.jalrivan.app.db.SignalIdentityDao
import com.jalrivan.app.db.SignalIdentityEntity
import com.jalrivan.app.db.SignalLocalDao
import com.jalrivan.app.signal.SignalIdentity
import java.nio.ByteBuffer
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.state.IdentityKeyStore

/**
 * [IdentityKeyStore] over signal_identities, trusting a key on first use. Rows are keyed by the
 * bare pubkey: the "/<device>" part of an address name is dropped, so every device of a contact
 * shares one row and the UI can look it up by the contact's pubkey. Times are in seconds.
 */
class RoomIdentityKeyStore(
    private val dao: SignalIdentityDao,
    private val localDao: SignalLocalDao,
    private val localIdentity: SignalIdentity,
) : IdentityKeyStore {

    override fun getIdentityKeyPair(): IdentityKeyPair = localIdentity.identityKeyPair

    /** signal_local["registration_id"], a 4-byte big-endian int. */
    override fun getLocalRegistrationId(): Int =
        ByteBuffer.wrap(localDao.load("registration_id")!!.value).int

    override fun saveIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
    ): IdentityKeyStore.IdentityChange {
        val pub = bare(address)
        val bytes = identityKey.serialize()
        val now = System.currentTimeMillis() / 1000
        val stored = dao.load(pub)
        if (stored == null) {
            dao.upsert(SignalIdentityEntity(pub, bytes, false, now, now))
            return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        }
        if (stored.identityKey.contentEquals(bytes)) return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        // A new key drops the verified flag and keeps the first-seen time.
        dao.upsert(SignalIdentityEntity(pub, bytes, false, stored.firstSeenAt, now))
        return IdentityKeyStore.IdentityChange.REPLACED_EXISTING
    }

    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        val stored = dao.load(bare(address)) ?: return true
        return stored.identityKey.contentEquals(identityKey.serialize())
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        dao.load(bare(address))?.let { IdentityKey(it.identityKey, 0) }

    /** Forgets the trusted key of [pub], so the next one is trusted on first use again. */
    fun clearIdentity(pub: String) = dao.delete(pub)

    /** The stored row of [pub], or null. */
    fun loadRaw(pub: String): SignalIdentityEntity? = dao.load(pub)

    fun setVerified(pub: String, verified: Boolean) = dao.setVerified(pub, verified)

    private fun bare(address: SignalProtocolAddress): String = address.name.substringBefore('/')
}
