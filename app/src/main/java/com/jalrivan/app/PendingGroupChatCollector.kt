/*
 * Handles each non-null pending group id by clearing it from its flow and then opening that group
 * chat above the chat list.
 */
package com.jalrivan.app

import androidx.navigation.NavHostController
import com.jalrivan.app.ui.Screen
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

class PendingGroupChatCollector(
    private val pendingGroupChatId: MutableStateFlow<String?>,
    private val container: AppContainer,
    private val navController: NavHostController,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null) return
        // The id is cleared before the identity check, so a request made while no identity exists
        // is dropped, not retried.
        pendingGroupChatId.value = null
        if (!container.keyStore.hasIdentity()) return

        navController.navigate(Screen.GroupChat.createRoute(value)) {
            launchSingleTop = true
            popUpTo(Screen.ChatList.route) {
                inclusive = false
            }
        }
    }
}
