package com.jalrivan.app.signal.stores

import com.jalrivan.app.db.SignalKyberPreKeyDao
import com.jalrivan.app.db.SignalKyberPreKeyEntity
import java.util.Base64
import java.util.Collections
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.KyberPreKeyStore

/**
 * [KyberPreKeyStore] over signal_kyber_prekeys. Only one Kyber key is published, so it is used as
 * a last-resort key and is never deleted on use; instead each (kyber id, signed id, base key)
 * use is remembered in memory and a repeat is refused.
 */
class RoomKyberPreKeyStore(private val dao: SignalKyberPreKeyDao) : KyberPreKeyStore {

    private val usedBaseKeys: MutableSet<String> = Collections.synchronizedSet(HashSet())

    @Throws(InvalidKeyIdException::class)
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        dao.load(kyberPreKeyId)?.let { KyberPreKeyRecord(it.record) }
            ?: throw InvalidKeyIdException("no kyber prekey $kyberPreKeyId")

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        dao.listAll().map { KyberPreKeyRecord(it.record) }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) =
        dao.upsert(SignalKyberPreKeyEntity(kyberPreKeyId, record.serialize(), record.timestamp))

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean = dao.contains(kyberPreKeyId)

    @Throws(ReusedBaseKeyException::class)
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey?) {
        val key = "$kyberPreKeyId:$signedPreKeyId:" +
            (baseKey?.let { Base64.getEncoder().encodeToString(it.serialize()) } ?: "")
        if (!usedBaseKeys.add(key)) throw ReusedBaseKeyException("kyber prekey $kyberPreKeyId reused with the same base key")
    }
}
