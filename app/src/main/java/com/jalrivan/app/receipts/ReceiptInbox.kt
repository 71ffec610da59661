package com.jalrivan.app.receipts

import com.jalrivan.app.db.MessageDao
import com.jalrivan.app.db.applyMessageStatus
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.protocol.DeliveredNotifyWire
import kotlinx.serialization.json.Json

/**
 * Handles in-band receipt ChatPayload variants. Each helper is a thin
 * adapter from an incoming receipt to a message status update.
 */
object ReceiptInbox {
    /**
     * Bodies carrying extra fields still decode. A body missing a required field still fails.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Apply a delivered_notify wire body. Returns
     * silently on JSON that can't parse.
     */
    suspend fun handleDeliveredNotify(dao: MessageDao, notifyBytes: ByteArray) {
        // Malformed UTF-8 becomes replacement characters rather than throwing. Any decode failure
        // returns with no status change.
        val wire = runCatching {
            json.decodeFromString(
                DeliveredNotifyWire.serializer(),
                String(notifyBytes, Charsets.UTF_8),
            )
        }.getOrElse { return }
        applyMessageStatus(dao, wire.envelopeId, "delivered")
    }

    /**
     * Apply a read receipt: marks every listed envelope id as read.
     */
    suspend fun handleReadReceipt(dao: MessageDao, payload: ChatPayload) {
        // A missing readReceipt or a null id list does nothing. An empty list also changes
        // nothing.
        val ids = payload.readReceipt?.envelopeIds ?: return
        for (id in ids) {
            applyMessageStatus(dao, id, "read")
        }
    }
}
