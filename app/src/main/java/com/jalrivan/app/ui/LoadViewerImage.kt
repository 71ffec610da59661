/*
 * Fetches an attachment on the IO dispatcher and, if it is an image, decodes it into the viewer's
 * bitmap state.
 */
package com.jalrivan.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadViewerImage(
    wire: AttachmentRefWire,
    container: AppContainer,
    connection: RelayConnection,
    viewerImage: MutableState<Bitmap?>,
) {
    val bytes = withContext(Dispatchers.IO) { fetchMediaBytes(container, connection, wire) }
    // A failed fetch or a non-image type such as video/mp4 leaves the state unchanged.
    if (bytes != null && wire.mimeType.startsWith("image/")) {
        viewerImage.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
