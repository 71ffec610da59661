/*
 * Maps libsignal signed-prekey calls onto the DAO: each record is stored serialized under its id
 * along with its timestamp, and rebuilt from bytes on every load.
 */
package com.jalrivan.app.signal.stores

import com.jalrivan.app.db.SignalSignedPreKeyDao
import com.jalrivan.app.db.SignalSignedPreKeyEntity
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyStore

/** [SignedPreKeyStore] over signal_signed_prekeys; the row timestamp is the record's (ms). */
class RoomSignedPreKeyStore(private val dao: SignalSignedPreKeyDao) : SignedPreKeyStore {

    /**
     * An unknown id throws InvalidKeyIdException instead of returning null.
     */
    @Throws(InvalidKeyIdException::class)
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        dao.load(signedPreKeyId)?.let { SignedPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("no signed prekey $signedPreKeyId")

    /**
     * Every stored row is deserialized; an empty table gives an empty list.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        dao.listAll().map { SignedPreKeyRecord(it.record) }

    /**
     * Upsert replaces any record already kept under the same id.
     */
    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) =
        dao.upsert(SignalSignedPreKeyEntity(signedPreKeyId, record.serialize(), record.timestamp))

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = dao.load(signedPreKeyId) != null

    /**
     * Removal goes by id alone; the stored timestamp plays no part.
     */
    override fun removeSignedPreKey(signedPreKeyId: Int) = dao.delete(signedPreKeyId)
}
