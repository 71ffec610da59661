/*
 * Wraps AcceptReceiptDao so callers pick a role instead of passing a direction string. Each save
 * writes one row under DIR_ISSUED or DIR_RECEIVED, and the matching load reads it back with the
 * same constant. Saving again for the same pair and role replaces the earlier row.
 */
package com.jalrivan.app.receipts

/** Persistent accept-receipt storage. Lookups by (receiver, sender, direction). */
class AcceptReceiptStore(
    private val dao: AcceptReceiptDao,
) {
    suspend fun saveIssued(receiverPub: String, senderPub: String, issuedAt: Long, signature: ByteArray) {
        dao.upsert(
            AcceptReceiptEntity(
                receiver_pub = receiverPub,
                sender_pub = senderPub,
                direction = DIR_ISSUED,
                issued_at = issuedAt,
                signature = signature,
            ),
        )
    }

    suspend fun saveReceived(receiverPub: String, senderPub: String, issuedAt: Long, signature: ByteArray) {
        dao.upsert(
            AcceptReceiptEntity(
                receiver_pub = receiverPub,
                sender_pub = senderPub,
                direction = DIR_RECEIVED,
                issued_at = issuedAt,
                signature = signature,
            ),
        )
    }

    suspend fun loadIssued(receiverPub: String, senderPub: String): AcceptReceiptEntity? =
        dao.get(receiverPub, senderPub, DIR_ISSUED)

    suspend fun loadReceived(receiverPub: String, senderPub: String): AcceptReceiptEntity? =
        dao.get(receiverPub, senderPub, DIR_RECEIVED)

    /**
     * Loads the whole row only to test that it exists, and checks just the issued role.
     */
    suspend fun hasIssued(receiverPub: String, senderPub: String): Boolean =
        loadIssued(receiverPub, senderPub) != null

    /**
     * Removes both the issued and the received row for the pair, because the DAO query ignores
     * direction.
     */
    suspend fun delete(receiverPub: String, senderPub: String) = dao.delete(receiverPub, senderPub)

    companion object {
        // These strings are what the direction column stores; changing them would leave existing
        // rows unreachable by the load methods.
        const val DIR_ISSUED: String = "issued"
        const val DIR_RECEIVED: String = "received"
    }
}
