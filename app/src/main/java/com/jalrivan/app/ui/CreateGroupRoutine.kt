/*
 * Suspending helper that creates a group through the orchestrator and switches to the Main
 * dispatcher for every UI effect: navigation, the error toast and the busy-flag reset.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.jalrivan.app.R
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates the group, then on Main opens its chat or shows the error; always clears the busy flag. */
private suspend fun CoroutineScope.createGroupRoutine(
    orchestrator: GroupOrchestrator,
    name: String,
    members: List<Pair<String, GroupRole>>,
    context: Context,
    navController: NavController,
    busy: MutableState<Boolean>,
) {
    try {
        val groupId = orchestrator.create(name, members)
        withContext(Dispatchers.Main) {
            navController.navigate(Screen.GroupChat.createRoute(groupId)) {
                // Pops the screens above the group list but keeps it, so going back from the new
                // chat lands on the list.
                popUpTo(Screen.GroupList.route) { inclusive = false }
            }
        }
    } catch (e: Exception) {
        // Falls back to a localized message when the exception carries none.
        val msg = e.message ?: context.getString(R.string.toast_group_create_failed)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    } finally {
        // Runs after both success and failure, so the busy state cannot stay set.
        withContext(Dispatchers.Main) { busy.value = false }
    }
}
