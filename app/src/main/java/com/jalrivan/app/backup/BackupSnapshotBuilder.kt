/*
 * Gathers every message, contact, accept receipt and revocation into one BackupSnapshot, stamped
 * with the owner key and nowMs. All four reads and their row mappings run inside a single database
 * transaction, and the snapshot is assembled after it ends.
 */
package com.jalrivan.app.backup

import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.model.BackupSnapshot
import com.jalrivan.app.model.BackupContactRow
import com.jalrivan.app.model.MessageRow
import com.jalrivan.app.model.RevocationRow
import com.jalrivan.app.model.AcceptReceiptRow
import com.jalrivan.app.storage.KeyStore

class BackupSnapshotBuilder(
    private val db: MessageDatabase,
    private val keyStore: KeyStore
) {
    /**
     * nowMs is a parameter so callers can pin tsMs to a fixed value.
     */
    fun build(ownerPubB64: String, nowMs: Long = System.currentTimeMillis()): BackupSnapshot {
        // These are vars set to empty lists so the transaction lambda can assign them.
        var messages: List<MessageRow> = emptyList()
        var contacts: List<BackupContactRow> = emptyList()
        var receipts: List<AcceptReceiptRow> = emptyList()
        var revocations: List<RevocationRow> = emptyList()

        // The three DAO reads run in one transaction, so they see a single database state.
        db.runInTransaction {
            messages = db.messageDao().findAll().map { BackupRowMappers.toRow(it) }
            contacts = keyStore.loadContacts().map { BackupRowMappers.toRow(it) }
            receipts = db.acceptReceiptDao().findAll().map { BackupRowMappers.toRow(it) }
            revocations = db.revocationDao().findAll().map { BackupRowMappers.toRow(it) }
        }

        return BackupSnapshot(
            tsMs = nowMs,
            ownerPubB64 = ownerPubB64,
            messages = messages,
            contacts = contacts,
            acceptReceipts = receipts,
            revocations = revocations
        )
    }
}
