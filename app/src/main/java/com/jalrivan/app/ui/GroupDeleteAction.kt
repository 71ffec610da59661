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
    // Any exception from deleteGroup is dropped, so the flags still reset and navigation to the
    // chat list still runs.
    runCatching { orchestrator.deleteGroup(groupId) }
    deleting.value = false
    showDeleteDialog.value = false
    navController.navigate(Screen.ChatList.route) {
        popUpTo(Screen.ChatList.route) { inclusive = false }
        launchSingleTop = true
    }
}
