/*
 * Draws the channel at a given index of items as a ChannelRow with a divider beneath it, and wires
 * a tap to open that channel. An index outside items makes the list lookup throw.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.ChannelEntity

class ChannelItemContentB(
    private val items: List<ChannelEntity>,
    private val container: AppContainer,
    private val navController: NavController,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entity = items[index]
        // The remember keys are controller and entity, so one lambda lasts across recompositions;
        // for a channelId of 7 it navigates to "channel/7".
        val channelOpenAction: () -> Unit = remember(navController, entity) {
            { navController.navigate("channel/${entity.channelId}") }
        }
        ChannelRow(entity, container, channelOpenAction)
        HorizontalDivider()
    }
}
