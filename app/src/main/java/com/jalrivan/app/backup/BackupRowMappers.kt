/*
 * Converts in both directions between stored records and backup row models for messages, contacts,
 * accept receipts and revocations. Each toRow and fromRow pair copies the same fields one to one
 * under matching names, so fromRow undoes toRow. The receipt and revocation pairs also turn the
 * signature byte array into Base64 text with the standard java.util.Base64 alphabet and decode it
 * back on the way in.
 */
package com.jalrivan.app.backup

import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.model.AcceptReceiptRow
import com.jalrivan.app.model.BackupContactRow
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.MessageRow
import com.jalrivan.app.model.RevocationRow
import com.jalrivan.app.receipts.AcceptReceiptEntity
import com.jalrivan.app.receipts.RevocationEntity

import java.util.Base64

object BackupRowMappers {

    /**
     * A message goes through toRow then fromRow with its id, keys, text, flags, times and
     * attachment JSON unchanged, because every field is copied directly.
     */
    fun toRow(m: MessageEntity): MessageRow = MessageRow(
        id = m.id,
        fromPubKey = m.fromPubKey,
        toPubKey = m.toPubKey,
        plaintext = m.plaintext,
        timestamp = m.timestamp,
        isSentByMe = m.isSentByMe,
        isRequest = m.isRequest,
        receivedAt = m.receivedAt,
        attachmentJson = m.attachmentJson
    )

    fun fromRow(r: MessageRow): MessageEntity = MessageEntity(
        id = r.id,
        fromPubKey = r.fromPubKey,
        toPubKey = r.toPubKey,
        plaintext = r.plaintext,
        timestamp = r.timestamp,
        isSentByMe = r.isSentByMe,
        isRequest = r.isRequest,
        receivedAt = r.receivedAt,
        attachmentJson = r.attachmentJson
    )

    fun toRow(c: Contact): BackupContactRow = BackupContactRow(
        displayName = c.displayName,
        identityPubKey = c.identityPubKey,
        signalIdentityPub = c.signalIdentityPub
    )

    fun fromRow(r: BackupContactRow): Contact = Contact(
        displayName = r.displayName,
        identityPubKey = r.identityPubKey,
        signalIdentityPub = r.signalIdentityPub
    )

    /**
     * The signature becomes Base64 text here and is decoded in fromRow; for example, bytes 0x01
     * 0x02 0x03 become "AQID".
     */
    fun toRow(e: AcceptReceiptEntity): AcceptReceiptRow = AcceptReceiptRow(
        receiverPub = e.receiver_pub,
        senderPub = e.sender_pub,
        direction = e.direction,
        issuedAt = e.issued_at,
        signatureB64 = e.signature.b64()
    )

    fun fromRow(r: AcceptReceiptRow): AcceptReceiptEntity = AcceptReceiptEntity(
        receiver_pub = r.receiverPub,
        sender_pub = r.senderPub,
        direction = r.direction,
        issued_at = r.issuedAt,
        signature = r.signatureB64.unb64()
    )

    fun toRow(e: RevocationEntity): RevocationRow = RevocationRow(
        revokerPub = e.revoker_pub,
        senderPub = e.sender_pub,
        revokedAt = e.revoked_at,
        signatureB64 = e.signature.b64()
    )

    /**
     * This decodes the signature with the same helper as the receipt mapping, so both kinds of
     * signature round-trip the same way.
     */
    fun fromRow(r: RevocationRow): RevocationEntity = RevocationEntity(
        revoker_pub = r.revokerPub,
        sender_pub = r.senderPub,
        revoked_at = r.revokedAt,
        signature = r.signatureB64.unb64()
    )

    private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
    /**
     * Base64.Decoder.decode throws IllegalArgumentException on text that is not valid Base64, so a
     * malformed signature in a row makes fromRow throw instead of returning an entity.
     */
    private fun String.unb64(): ByteArray = Base64.getDecoder().decode(this)
}
