/*
 * Thin layer over RevocationDao: save builds a RevocationEntity from its arguments and upserts it,
 * and the other calls pass straight through.
 */
package com.jalrivan.app.receipts

import kotlinx.coroutines.flow.Flow

class RevocationStore(private val dao: RevocationDao) {
  suspend fun save(revoker: String, sender: String, revokedAt: Long, signature: ByteArray) {
    dao.upsert(RevocationEntity(revoker, sender, revokedAt, signature))
  }

  /**
   * True whenever any row exists for the pair; its timestamp and signature are not read here.
   */
  suspend fun isBlocked(revoker: String, sender: String): Boolean =
    dao.get(revoker, sender) != null

  suspend fun delete(revoker: String, sender: String) {
    dao.delete(revoker, sender)
  }

  fun observeByRevoker(revoker: String): Flow<List<RevocationEntity>> =
    dao.observeByRevoker(revoker)

  suspend fun loadAll(revoker: String): List<RevocationEntity> =
    dao.loadAll(revoker)
}
