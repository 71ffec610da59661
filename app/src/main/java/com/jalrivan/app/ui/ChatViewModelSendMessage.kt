/*
 * Sends one chat message from the view model. It reads and uploads an optional attachment, then
 * stores the message locally as "sending". It then hands the message to the direct-message
 * transport and records the outcome. Any failure along the way is logged and emitted as a
 * SendFailed UI event instead of propagating.
 */
package com.jalrivan.app.ui

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.db.applyMessageStatus
import com.jalrivan.app.media.MediaUploadException
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.ChatPayload
import java.util.UUID

internal suspend fun ChatViewModel.performSendMessage(attachmentUri: Uri?, attachmentMime: String?, text: String) {
        try {
            // Media upload (if attached).
            val attachmentRef = if (attachmentUri != null && attachmentMime != null) {
                val resolver = container.context.contentResolver
                // An attachment is handled only when both the URI and the MIME type are present. A
                // stream that cannot be opened throws, which the generic catch below reports.
                val bytes = resolver.openInputStream(attachmentUri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("cannot read attachment")
                // Best-effort filename from the _display_name column.
                val cursor = resolver.query(
                    attachmentUri, arrayOf(OpenableColumns.DISPLAY_NAME),
                    null, null, null,
                )
                // Only the first row is read. An empty cursor or a null query result gives null,
                // so the name falls back to the URI's last path segment and then to "attachment".
                val rawName = cursor?.use { if (it.moveToFirst()) it.getString(0) else null }
                val fileName = rawName
                    ?: attachmentUri.lastPathSegment
                    ?: "attachment"

                // The upload happens before anything is written, so a failed upload leaves no
                // local row behind.
                container.newMediaUploader(relay)
                    .upload(bytes, attachmentMime, fileName)
            } else null

            val payload = ChatPayload(text = text, attachment = attachmentRef)
            // The same id keys the local row, the send call and the later status update.
            val messageId = UUID.randomUUID().toString()
            val selfHex = identity.identityKey.encodedPublicKey()
            // The row is inserted as "sending" before the network send, so it already exists for
            // applyMessageStatus. The timestamp is in whole seconds (12,345 ms gives 12), while
            // receivedAt keeps milliseconds.
            container.messageDao.insert(
                MessageEntity(
                    id = messageId,
                    fromPubKey = selfHex,
                    toPubKey = contact.identityPubKey,
                    plaintext = payload.text.orEmpty(),
                    timestamp = System.currentTimeMillis() / 1000,
                    isSentByMe = true,
                    receivedAt = System.currentTimeMillis(),
                    attachmentJson = payload.attachment?.let {
                        json.encodeToString(AttachmentRefWire.serializer(), it)
                    },
                    status = "sending",
                ),
            )
            // Any result other than exactly true, including null, marks the message failed. If
            // this call throws, the row stays "sending".
            val sendResult = container.sendDirectMessage(contact.identityPubKey, payload, relay, messageId)
            // Mark the message sent or failed depending on the send result.
            applyMessageStatus(
                container.messageDao,
                messageId,
                if (sendResult == true) "sent" else "failed",
            )
        } catch (e: MediaUploadException) {
            // Upload errors are caught first so that their own reason string reaches the UI.
            Log.w("ChatViewModel", "media upload failed: ${e.reason}")
            _uiEvents.emit(UiEvent.SendFailed(e.reason))
        } catch (t: Throwable) {
            // Catch every Throwable, not just Exception, and report it to the UI.
            Log.w("ChatViewModel", "sendMessage crashed", t)
            // A throwable with no message is reported as "unknown".
            _uiEvents.emit(UiEvent.SendFailed(t.message ?: "unknown"))
        }
    }
