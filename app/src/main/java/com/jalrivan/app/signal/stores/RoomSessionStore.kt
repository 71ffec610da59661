package com.jalrivan.app.signal.stores

import com.jalrivan.app.db.SignalSessionDao
import com.jalrivan.app.db.SignalSessionEntity
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SessionStore

/**
 * [SessionStore] over signal_sessions. A row is keyed by the address name as given
 * ("<pubkey>/<device>") and the numeric device id.
 */
class RoomSessionStore(private val dao: SignalSessionDao) : SessionStore {

    override fun loadSession(address: SignalProtocolAddress): SessionRecord? =
        dao.load(address.name, address.deviceId)?.let { SessionRecord(it.record) }

    @Throws(NoSessionException::class)
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { loadSession(it) ?: throw NoSessionException(it, "no session for $it") }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        dao.upsert(SignalSessionEntity(address.name, address.deviceId, record.serialize()))

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        dao.load(address.name, address.deviceId) != null

    override fun deleteSession(address: SignalProtocolAddress) =
        dao.delete(address.name, address.deviceId)

    override fun getSubDeviceSessions(name: String): List<Int> = dao.listDeviceIds(name)

    override fun deleteAllSessions(name: String) = dao.deleteAll(name)

    /** Deletes the sessions of every device of [pub]: the bare name and each "<pub>/<device>". */
    fun deleteAllFor(pub: String) = dao.deleteAllFor(pub)
}
