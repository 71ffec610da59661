/*
 * Callback that navigates the captured NavController to the ChannelFeed route built from the
 * captured channel's id.
 */
package com.jalrivan.app.ui

import androidx.navigation.NavController
import com.jalrivan.app.db.ChannelEntity

private class NavigateToChannelFeed1(
    private val navController: NavController,
    private val ch: ChannelEntity
) : () -> Unit {
    override fun invoke(): Unit {
        navController.navigate(route = Screen.ChannelFeed.createRoute(ch.channelId))
    }
}
