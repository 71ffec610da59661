package com.jalrivan.app.ui

import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.model.AttachmentRefWire
import kotlinx.serialization.json.Json

/**
 * Timeline entry: either a message or a call log row, with a sort time in seconds.
 */
sealed class ChatTimelineItem {
    /**
     * Both kinds sort on whole seconds; call times are truncated.
     */
    abstract val sortSeconds: Long
    /**
     * Prefixes keep a message and a call with the same id from sharing a key.
     */
    abstract val stableKey: String

    data class Message(val message: MessageEntity) : ChatTimelineItem() {
        override val sortSeconds: Long get() = message.timestamp
        override val stableKey: String get() = "msg:${message.id}"
        /** Attachment decoded from attachmentJson; null for text-only rows or unreadable JSON. */
        val attachment: AttachmentRefWire? = message.attachmentJson?.let {
            runCatching { timelineJson.decodeFromString(AttachmentRefWire.serializer(), it) }.getOrNull()
        }
    }

    data class Call(val call: CallLogEntity) : ChatTimelineItem() {
        // Call log timestamps are in milliseconds.
        override val sortSeconds: Long get() = call.ts / 1000L
        override val stableKey: String get() = "call:${call.id}"
    }
}

private val timelineJson = Json { ignoreUnknownKeys = true }
