package com.jalrivan.app.db

import androidx.room.Entity

// Sender-key material of one sender device in one group.
@Entity(
    tableName = "group_sender_keys",
    primaryKeys = ["groupId", "senderPubKey", "senderDeviceId", "keyId"],
)
/**
 * Each device of one identity keeps its own rows per group, one per keyId, since senderDeviceId
 * and keyId are part of the key.
 */
data class GroupSenderKeyEntity(
    val groupId: String,
    val senderPubKey: String,
    val senderDeviceId: String,
    val keyId: Int,
    val chainKeyB64: String,
    val signaturePubKeyB64: String,
    val signaturePrivKeyB64: String?,   // null on receive side
)
