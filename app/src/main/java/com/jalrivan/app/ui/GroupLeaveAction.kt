/*
 * A callable class and a top-level suspend function run the same steps: ask the orchestrator to
 * leave, clear the leaving and dialog flags, then return to the chat list.
 */
package com.jalrivan.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.jalrivan.app.groups.GroupOrchestrator

/** Leaves the group, then returns to the chat list whether or not leaving succeeded. */
internal class GroupLeaveAction(
    private val navController: NavController,
    private val orchestrator: GroupOrchestrator,
    private val groupId: String,
    private val leaving: MutableState<Boolean>,
    private val showLeaveDialog: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Failures from leave are discarded, so the flags reset and navigation runs regardless.
        runCatching { orchestrator.leave(groupId) }
        leaving.value = false
        showLeaveDialog.value = false
        navController.navigate(Screen.ChatList.route) {
            // Pops the screens above the chat list but keeps it; launchSingleTop stops a duplicate
            // copy from being pushed.
            popUpTo(Screen.ChatList.route) { inclusive = false }
            launchSingleTop = true
        }
    }
}

// 退群:调用 GroupOrchestrator.leave(失败忽略),复位状态后返回聊天列表。
internal suspend fun leaveGroup(
    navController: NavController,
    orchestrator: GroupOrchestrator,
    groupId: String,
    leaving: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
) {
    runCatching { orchestrator.leave(groupId) }
    leaving.value = false
    showLeaveDialog.value = false
    navController.navigate(Screen.ChatList.route) {
        popUpTo(Screen.ChatList.route) { inclusive = false }
        launchSingleTop = true
    }
}
