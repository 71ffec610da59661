/*
 * Subscribes to a confirmed channel invite over a newly opened relay connection. It then switches
 * to the main thread to open the channel's feed, or shows a toast if the relay or the subscription
 * fails.
 */
package com.jalrivan.app

import android.widget.Toast
import androidx.navigation.NavHostController
import com.jalrivan.app.channels.ChannelInviteCodec
import com.jalrivan.app.ui.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun subscribeChannelInvite(
    container: AppContainer,
    context: android.content.Context,
    invite: ChannelInviteCodec.Parsed,
    navController: NavHostController,
) {
    // An exception from opening the relay counts as no connection.
    val connection = runCatching { container.openRelay() }.getOrNull()
    if (connection == null) {
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_no_connection),
                Toast.LENGTH_LONG,
            ).show()
        }
        return
    }
    val orchestrator = container.newChannelOrchestrator(connection)
    // An exception from subscribe is treated like a false result, so both end in the failure
    // toast.
    val ok =
        runCatching { orchestrator.subscribe(invite) }
            .getOrDefault(false)
    withContext(Dispatchers.Main) {
        if (ok) {
            navController.navigate(Screen.ChannelFeed.createRoute(invite.channelId)) {
                launchSingleTop = true
                // ChatList stays on the back stack and screens above it are removed, so Back from
                // the feed returns to the chat list.
                popUpTo(Screen.ChatList.route) { inclusive = false }
            }
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.toast_subscribe_failed_simple),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
