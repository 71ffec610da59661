package com.jalrivan.app.ui

import android.content.Context
import android.util.Log
import com.jalrivan.app.AppContainer
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends plain text, or uploads the attachment on the IO dispatcher and sends it
// as a reference. Any failure is logged; cancellation is passed on.
suspend fun sendGroupMessage(
    media: PickedMedia?,
    orchestrator: GroupOrchestrator,
    groupId: String,
    text: String?,
    context: Context,
    container: AppContainer,
    relay: RelayConnection,
) {
    // Failures in the upload or either send are caught and logged here, so the caller never
    // sees an exception other than cancellation.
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
    }.onFailure {
        if (it is CancellationException) throw it
        Log.w("GroupMessage", "Sending group message failed", it)
    }
}
