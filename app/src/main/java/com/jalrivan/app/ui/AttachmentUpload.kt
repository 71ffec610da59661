/*
 * Reads the picked item fully into memory via the content resolver, then passes the bytes, MIME
 * type and display name to a new uploader built for this relay.
 */
package com.jalrivan.app.ui

import android.content.Context
import com.jalrivan.app.AppContainer
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.network.RelayConnection

/** Uploads picked media and returns its wire reference. */
internal class AttachmentUpload(
    private val context: Context,
    private val attach: PickedMedia,
    private val container: AppContainer,
    private val relay: RelayConnection,
) {
    suspend operator fun invoke(): AttachmentRefWire {
        // A null stream throws IllegalStateException, so no upload begins.
        val bytes = context.contentResolver.openInputStream(attach.uri)?.use { it.readBytes() }
            ?: error("cannot read attachment")
        return container.newMediaUploader(relay)
            .upload(bytes, attach.mimeType, attach.displayName)
    }
}
