/*
 * Callback that sends the captured NavController to the ChannelFeed route for the captured
 * channel's id when invoked.
 */
package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.db.ChannelEntity

private class NavigateToChannelFeed2(
    private val navController: NavController,
    private val ch: ChannelEntity
) : () -> Unit {
    override fun invoke(): Unit {
        navController.navigate(route = Screen.ChannelFeed.createRoute(ch.channelId))
    }
}
