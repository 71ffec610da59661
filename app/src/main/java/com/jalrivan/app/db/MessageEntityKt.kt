/*
 * Decodes a message's stored attachment JSON, giving null when the column is null or parsing
 * fails.
 */
@file:JvmName("MessageEntityKt")

package com.jalrivan.app.db

import com.jalrivan.app.model.AttachmentRefWire
import kotlinx.serialization.json.Json

fun MessageEntity.attachment(): AttachmentRefWire? {
    val json = attachmentJson ?: return null
    return runCatching { Json.decodeFromString(AttachmentRefWire.serializer(), json) }.getOrNull()
}
