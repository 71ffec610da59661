package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.jalrivan.app.groups.GroupOrchestrator

suspend fun deleteGroupAndNavigate(
    navController: NavController,
    orchestrator: GroupOrchestrator,
    groupId: String,
    deleting: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
) {
    // If deleteGroup fails or throws, only the deleting flag resets; the dialog stays open and
    // navigation to the chat list does not run.
    val deleted = runCatching { orchestrator.deleteGroup(groupId) }.getOrDefault(false)
    deleting.value = false
    if (!deleted) return
    showDeleteDialog.value = false
    navController.navigate(Screen.ChatList.route) {
        popUpTo(Screen.ChatList.route) { inclusive = false }
        launchSingleTop = true
    }
}
