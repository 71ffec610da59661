/*
 * Draws the channel at a given index of items as a ChannelRow followed by a divider, and passes it
 * two callbacks. One navigates to the channel's route. The other writes the entity into the shared
 * pendingRemoveChannel state, which the holder of that state reads to handle the removal.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.ChannelEntity

class ChannelItemContentWithRemove(
    private val items: List<ChannelEntity>,
    private val container: AppContainer,
    private val navController: NavController,
    private val pendingRemoveChannel: MutableState<ChannelEntity?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entity = items[index]
        // The remember keys are controller and entity, so this lambda is reused until either
        // changes; a channelId of 7 opens "channel/7".
        val channelOpenAction: () -> Unit = remember(navController, entity) {
            { navController.navigate("channel/${entity.channelId}") }
        }
        // Marks the channel for removal; the confirmation is handled by the screen.
        val channelRemoveAction: () -> Unit = remember(entity) {
            { pendingRemoveChannel.value = entity }
        }
        ChannelRow(entity, container, channelOpenAction, channelRemoveAction)
        HorizontalDivider()
    }
}
