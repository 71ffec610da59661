/*
 * Maps libsignal one-time prekey calls onto the DAO: each record is stored serialized under its id
 * and rebuilt from bytes on every load.
 */
package com.jalrivan.app.signal.stores

import com.jalrivan.app.db.SignalPreKeyDao
import com.jalrivan.app.db.SignalPreKeyEntity
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyStore

/** [PreKeyStore] over signal_prekeys. */
class RoomPreKeyStore(private val dao: SignalPreKeyDao) : PreKeyStore {

    /**
     * An unknown id throws InvalidKeyIdException instead of returning null.
     */
    @Throws(InvalidKeyIdException::class)
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        dao.load(preKeyId)?.let { PreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("no prekey $preKeyId")

    /**
     * Upsert, so storing under an existing id replaces its record.
     */
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) =
        dao.upsert(SignalPreKeyEntity(preKeyId, record.serialize()))

    /**
     * Checks presence by loading the whole row rather than through a separate DAO query.
     */
    override fun containsPreKey(preKeyId: Int): Boolean = dao.load(preKeyId) != null

    override fun removePreKey(preKeyId: Int) = dao.delete(preKeyId)

    /** Number of one-time prekeys left. */
    fun count(): Int = dao.count()

    /** Every stored one-time prekey, ordered by id. */
    fun loadAll(): List<PreKeyRecord> = dao.loadAll().map { PreKeyRecord(it.record) }
}
