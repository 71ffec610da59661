package com.jalrivan.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.ui.components.MeshAvatar
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Round channel avatar. [avatarUri] is the AttachmentRefWire JSON saved by saveAvatarRef; its
 * inline thumbnail is drawn, and without one (or without an avatar) the name's initials are shown.
 */
@Composable
fun ChannelAvatar(avatarUri: String?, size: Dp, name: String) {
    // Decoded once per ref; any decoding failure falls back to the initials.
    val thumbnail = remember(avatarUri) {
        runCatching {
            val ref = Json.decodeFromString(AttachmentRefWire.serializer(), avatarUri!!)
            val bytes = Base64.getUrlDecoder().decode(ref.thumbnailB64!!)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
        }.getOrNull()
    }
    if (thumbnail != null) {
        Image(
            bitmap = thumbnail,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        MeshAvatar(name, avatarUri ?: name, size)
    }
}
