/*
 * Applies an edited name, description, avatar reference and comment setting to a channel's state
 * via the orchestrator, then reports success or failure in a snackbar on the main thread.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.channels.ChannelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveChannelSettings(
    orchestrator: ChannelOrchestrator,
    channelId: String,
    snapName: String,
    snapDesc: String,
    snapAvatarRef: String?,
    snapComments: Boolean,
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    // The lambda copies the current state, so ChannelState fields not listed keep their existing
    // values; updateState's Boolean result picks the message.
    val ok = orchestrator.updateState(channelId) { s: ChannelState ->
        s.copy(
            name = snapName,
            description = snapDesc,
            avatarRef = snapAvatarRef,
            commentsEnabled = snapComments,
        )
    }
    withContext(Dispatchers.Main) {
        snackbarHostState.showSnackbar(
            context.getString(if (ok) R.string.toast_saved else R.string.toast_save_failed_retry),
        )
    }
}
