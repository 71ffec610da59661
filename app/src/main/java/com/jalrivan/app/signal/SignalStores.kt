/*
 * Combines six stores into one object that implements every libsignal store interface at once, so
 * a single instance can be handed to libsignal wherever a SignalProtocolStore or one of its parts
 * is expected. Each override passes its arguments unchanged to the store for that kind of data and
 * returns that store's result. The class holds no state of its own and adds no checks, caching or
 * call order. What happens on missing ids, duplicates or untrusted keys is decided entirely by the
 * delegate.
 */
package com.jalrivan.app.signal

import com.jalrivan.app.signal.stores.RoomIdentityKeyStore
import com.jalrivan.app.signal.stores.RoomPreKeyStore
import com.jalrivan.app.signal.stores.RoomSessionStore
import com.jalrivan.app.signal.stores.RoomSignedPreKeyStore
import com.jalrivan.app.signal.stores.StubSenderKeyStore

import java.util.UUID

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.groups.state.SenderKeyStore
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.KyberPreKeyStore
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyStore
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SessionStore
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyStore

/**
 * Aggregate of the [SignalProtocolStore] implementations the engine needs;
 * every call is forwarded to the matching store.
 *
 * [senderKeys] defaults to a [StubSenderKeyStore].
 */
class SignalStores(
    val sessions: RoomSessionStore,
    val identities: RoomIdentityKeyStore,
    val preKeys: RoomPreKeyStore,
    val signedPreKeys: RoomSignedPreKeyStore,
    val kyberPreKeys: KyberPreKeyStore,
    val senderKeys: StubSenderKeyStore = StubSenderKeyStore(),
) : SignalProtocolStore,
    SessionStore,
    IdentityKeyStore,
    PreKeyStore,
    SignedPreKeyStore,
    KyberPreKeyStore,
    SenderKeyStore {

    /**
     * The nullable return lets a missing session reach the caller as null from the session store
     * instead of being turned into an exception here.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
        sessions.loadSession(address)

    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        sessions.loadExistingSessions(addresses)

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        sessions.storeSession(address, record)

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        sessions.containsSession(address)

    override fun deleteSession(address: SignalProtocolAddress) =
        sessions.deleteSession(address)

    /**
     * Lists the device ids that have sessions under this name, exactly as the session store
     * reports them.
     */
    override fun getSubDeviceSessions(name: String): List<Int> =
        sessions.getSubDeviceSessions(name)

    override fun deleteAllSessions(name: String) =
        sessions.deleteAllSessions(name)

    /**
     * The local identity key pair and the registration id both come from the identity store, so
     * they always share one source.
     */
    override fun getIdentityKeyPair(): IdentityKeyPair = identities.getIdentityKeyPair()

    override fun getLocalRegistrationId(): Int = identities.getLocalRegistrationId()

    /**
     * The IdentityChange from the identity store is returned untouched, so callers learn whether a
     * saved key replaced an earlier one exactly as that store reports it.
     */
    override fun saveIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
    ): IdentityKeyStore.IdentityChange = identities.saveIdentity(address, identityKey)

    /**
     * Trust decisions for both directions are made by the identity store alone; this wrapper
     * applies no policy of its own.
     */
    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean = identities.isTrustedIdentity(address, identityKey, direction)

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        identities.getIdentity(address)

    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(id: Int): PreKeyRecord? = preKeys.loadPreKey(id)

    override fun storePreKey(id: Int, record: PreKeyRecord) =
        preKeys.storePreKey(id, record)

    override fun containsPreKey(id: Int): Boolean = preKeys.containsPreKey(id)

    override fun removePreKey(id: Int) = preKeys.removePreKey(id)

    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(id: Int): SignedPreKeyRecord? =
        signedPreKeys.loadSignedPreKey(id)

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        signedPreKeys.loadSignedPreKeys()

    override fun storeSignedPreKey(id: Int, record: SignedPreKeyRecord) =
        signedPreKeys.storeSignedPreKey(id, record)

    override fun containsSignedPreKey(id: Int): Boolean =
        signedPreKeys.containsSignedPreKey(id)

    override fun removeSignedPreKey(id: Int) = signedPreKeys.removeSignedPreKey(id)

    /**
     * The Kyber delegate is typed as the plain KyberPreKeyStore interface rather than a
     * Room-backed class, so any implementation can be supplied for it.
     */
    @Throws(InvalidKeyIdException::class)
    override fun loadKyberPreKey(id: Int): KyberPreKeyRecord? =
        kyberPreKeys.loadKyberPreKey(id)

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        kyberPreKeys.loadKyberPreKeys()

    override fun storeKyberPreKey(id: Int, record: KyberPreKeyRecord) =
        kyberPreKeys.storeKyberPreKey(id, record)

    override fun containsKyberPreKey(id: Int): Boolean =
        kyberPreKeys.containsKyberPreKey(id)

    /**
     * The signed pre-key id and the possibly null base key go through unchanged, and
     * ReusedBaseKeyException is declared so a delegate that sees a repeated base key can report it
     * to Java callers.
     */
    @Throws(ReusedBaseKeyException::class)
    override fun markKyberPreKeyUsed(
        kyberPreKeyId: Int,
        signedPreKeyId: Int,
        baseKey: ECPublicKey?,
    ) = kyberPreKeys.markKyberPreKeyUsed(kyberPreKeyId, signedPreKeyId, baseKey)

    /**
     * Sender-key calls use the senderKeys field, which holds the default instance unless the
     * constructor caller supplied another.
     */
    override fun loadSenderKey(
        sender: SignalProtocolAddress,
        distributionId: UUID,
    ): SenderKeyRecord? = senderKeys.loadSenderKey(sender, distributionId)

    override fun storeSenderKey(
        sender: SignalProtocolAddress,
        distributionId: UUID,
        record: SenderKeyRecord,
    ) = senderKeys.storeSenderKey(sender, distributionId, record)
}
