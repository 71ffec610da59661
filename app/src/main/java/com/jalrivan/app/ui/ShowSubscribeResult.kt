/*
 * Ends a subscription attempt: the subscribing flag is cleared first, then a non-null channel id
 * has its handle stored and its feed opened, while null shows a long timeout toast.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R

internal suspend fun showSubscribeResult(
    channelId: String?,
    container: AppContainer,
    handle: String,
    navController: NavController,
    ctx: Context,
    subscribing: MutableState<Boolean>
) {
    subscribing.value = false
    if (channelId != null) {
        container.channelHandleStore.put(channelId, handle)
        navController.navigate(
            route = Screen.ChannelFeed.createRoute(channelId)
        )
    } else {
        // Toast needs the main thread; subscribeAndNavigate calls this inside Dispatchers.Main.
        Toast.makeText(
            ctx,
            ctx.getString(R.string.toast_subscribe_timeout),
            Toast.LENGTH_LONG
        ).show()
    }
}
