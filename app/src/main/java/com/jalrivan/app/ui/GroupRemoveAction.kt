/*
 * Calls the group store's local delete and ignores any failure, then clears the removing and
 * dialog flags and returns to the chat list.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer

/** Handles local group removal. */
internal class GroupRemoveAction(
    private val navController: NavController,
    private val container: AppContainer,
    private val groupId: String,
    private val removing: MutableState<Boolean>,
    private val showRemoveDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching { container.groupStore.deleteGroupLocal(groupId) }
        removing.value = false
        showRemoveDialog.value = false
        // Clears the back stack down to the chat list, which stays, and avoids pushing a second
        // copy of it.
        navController.navigate(Screen.ChatList.route) {
            popUpTo(Screen.ChatList.route) { inclusive = false }
            launchSingleTop = true
        }
    }
}
