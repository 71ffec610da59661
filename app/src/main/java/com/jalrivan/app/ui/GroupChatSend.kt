package com.jalrivan.app.ui

import android.content.Context
import com.jalrivan.app.AppContainer
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends plain text, or uploads the attachment on the IO dispatcher and sends it
// as a reference. Any failure is swallowed.
suspend fun sendGroupMessage(
    media: PickedMedia?,
    orchestrator: GroupOrchestrator,
    groupId: String,
    text: String?,
    context: Context,
    container: AppContainer,
    relay: RelayConnection,
) {
    // Failures in the upload or either send are caught here, so the caller never sees an
    // exception.
    runCatching {
        if (media == null) {
            // With no media, text must be non-null; a null throws, is caught, and nothing is sent.
            orchestrator.sendText(groupId, text!!)
            // runCatching is inline, so this returns from sendGroupMessage and skips the
            // attachment path.
            return
        }
        val ref = withContext(Dispatchers.IO) { AttachmentUpload(context, media, container, relay)() }
        orchestrator.sendAttachment(groupId, text, ref)
    }
}
