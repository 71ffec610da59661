/*
 * Serializable snapshot of one backup: a timestamp, an owner key string, and lists of stored rows.
 */
package com.jalrivan.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On decode, missing lists become empty and v becomes 1, but ts_ms and owner_pub_b64 are required.
 */
@Serializable
data class BackupSnapshot(
    val v: Int = 1,
    @SerialName("ts_ms") val tsMs: Long,
    @SerialName("owner_pub_b64") val ownerPubB64: String,
    val messages: List<MessageRow> = emptyList(),
    val contacts: List<BackupContactRow> = emptyList(),
    @SerialName("accept_receipts") val acceptReceipts: List<AcceptReceiptRow> = emptyList(),
    val revocations: List<RevocationRow> = emptyList(),
)
