/*
 * Stores an attachment reference in shared Compose state as a JSON string made by its serializer.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import com.jalrivan.app.model.AttachmentRefWire
import kotlinx.serialization.json.Json

internal suspend fun saveAvatarRef(ref: AttachmentRefWire, avatarRef: MutableState<String?>) {
    avatarRef.value = Json.encodeToString(AttachmentRefWire.serializer(), ref)
}
