/*
 * Subscribes to a channel by handle on the caller's dispatcher, then hands the resulting channel
 * id, or null on any thrown error, to showSubscribeResult on the main thread.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun subscribeAndNavigate(
    container: AppContainer,
    connection: RelayConnection,
    handle: String,
    expectedChannelId: String,
    navController: NavController,
    ctx: Context,
    subscribing: MutableState<Boolean>
) {
    // Any failure while subscribing is treated like a timeout (null channel id).
    val channelId: String? = runCatching {
        container.newChannelOrchestrator(connection)
            .subscribeByHandle(handle, expectedChannelId)
    }.getOrNull()
    // Switching to Main is needed because showSubscribeResult writes Compose state, navigates and
    // shows a Toast.
    withContext(Dispatchers.Main) {
        showSubscribeResult(channelId, container, handle, navController, ctx, subscribing)
    }
}
