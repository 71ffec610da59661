/*
 * Turns a raw group invite into an outcome through the activity, then acts on it on the main
 * thread. Joining, or already being a member, opens that group's chat. An invalid invite or a sent
 * join request only shows a toast.
 */
package com.jalrivan.app

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavHostController
import com.jalrivan.app.ui.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleGroupInvite(activity: MainActivity, raw: String, context: Context, navController: NavHostController) {
    val outcome = activity.handleGroupInviteInternal(raw)
    // Toasts and navigation need the main thread, so the outcome is resolved first and handled
    // only inside this block.
    withContext(Dispatchers.Main) {
        when (outcome) {
            is GroupInviteOutcome.Joined -> navController.navigate(Screen.GroupChat.createRoute(outcome.groupId)) {
                launchSingleTop = true
                // Screens above the chat list are cleared and the chat list is kept, so Back
                // returns to it; single-top stops duplicate chat entries.
                popUpTo(Screen.ChatList.route) { inclusive = false }
            }
            is GroupInviteOutcome.AlreadyMember -> {
                Toast.makeText(context, "You're already in this group", Toast.LENGTH_SHORT).show()
                navController.navigate(Screen.GroupChat.createRoute(outcome.groupId)) {
                    launchSingleTop = true
                    popUpTo(Screen.ChatList.route) { inclusive = false }
                }
            }
            is GroupInviteOutcome.Invalid -> Toast.makeText(context, "Invalid invite: ${outcome.reason}", Toast.LENGTH_LONG).show()
            is GroupInviteOutcome.RequestSent -> Toast.makeText(context, "Join request sent — admin will approve", Toast.LENGTH_LONG).show()
        }
    }
}
