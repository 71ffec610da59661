/*
 * Replaces a channel's admin list through the orchestrator and shows the outcome on the main
 * thread.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.jalrivan.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateAdmins(
    orchestrator: com.jalrivan.app.channels.ChannelOrchestrator,
    channelId: String,
    newAdmins: List<String>,
    snackbarHostState: SnackbarHostState,
    context: Context,
    adminsState: androidx.compose.runtime.MutableState<List<String>>,
) {
    val updated = orchestrator.updateState(channelId) { it.copy(admins = newAdmins) }
    withContext(Dispatchers.Main) {
        // Local admin state changes only on success; on failure the old list stays.
        if (updated) {
            adminsState.value = newAdmins
        } else {
            // showSnackbar suspends until the snackbar is dismissed, so this function returns only
            // after that.
            snackbarHostState.showSnackbar(context.getString(R.string.toast_admin_remove_failed))
        }
    }
}
