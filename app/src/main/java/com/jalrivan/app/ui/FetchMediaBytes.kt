/*
 * Downloads the attachment a reference describes through a fetcher made for the connection,
 * returning null instead of throwing.
 */
package com.jalrivan.app.ui

import com.jalrivan.app.AppContainer
import com.jalrivan.app.media.MediaFetcher
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.network.RelayConnection

suspend fun fetchMediaBytes(
    container: AppContainer,
    connection: RelayConnection,
    wire: AttachmentRefWire,
): ByteArray? =
    runCatching {
        // A new fetcher is created on every call.
        val fetcher: MediaFetcher = container.newMediaFetcher(connection)
        fetcher.fetch(wire.mediaId, wire.keyB64, wire.mimeType, wire.sizeBytes)
    }.getOrNull()
