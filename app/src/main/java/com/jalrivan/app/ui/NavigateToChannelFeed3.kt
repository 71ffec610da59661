/*
 * Callback that, each time it is invoked, navigates to the ChannelFeed route created from the
 * captured channel's id.
 */
package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.db.ChannelEntity

private class NavigateToChannelFeed3(
    private val navController: NavController,
    private val ch: ChannelEntity
) : () -> Unit {
    override fun invoke(): Unit {
        navController.navigate(route = Screen.ChannelFeed.createRoute(ch.channelId))
    }
}
