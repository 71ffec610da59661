@file:JvmName("GroupMessageEntityKt")
@file:JvmMultifileClass

package com.jalrivan.app.db

import com.jalrivan.app.model.AttachmentRefWire
import kotlinx.serialization.json.Json

// Decodes the stored attachment reference; null when absent or unparseable.
fun GroupMessageEntity.attachment(): AttachmentRefWire? =
    attachmentJson?.let {
        runCatching {
            // Malformed JSON yields null instead of throwing. Unknown keys are skipped, and absent
            // nullable fields read as null.
            Json { ignoreUnknownKeys = true; explicitNulls = false }
                .decodeFromString(AttachmentRefWire.serializer(), it)
        }.getOrNull()
    }
