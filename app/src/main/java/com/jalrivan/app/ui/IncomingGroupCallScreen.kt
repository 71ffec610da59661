/*
 * Renders a full-screen prompt for an incoming group call and handles the user's answer. The
 * avatar and captions show only the first eight characters of the group id and the sender key.
 * Accept clears the shared pending invite in the container, then starts the controller in a
 * coroutine tied to this composition, and navigates to the group call route only once start
 * returns; a busy flag blocks repeat taps in the meantime. Decline clears the same pending invite
 * and pops this screen off the back stack.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.ui.components.CallControlButton
import com.jalrivan.app.ui.components.MeshAvatar

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Incoming group-call invite.
 *
 * Shows a short prefix of the group id. Accepting joins the call via
 * [com.jalrivan.app.calls.GroupCallController.start] and navigates onto the group
 * call screen; declining clears the pending invite and dismisses.
 */
@Composable
fun IncomingGroupCallScreen(
    callId: String,
    groupId: String,
    fromPubKey: String,
    container: AppContainer,
    navController: NavController,
) {
    // The scope is bound to this composition, so a start still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Guards the accept button: it is set before start is launched and reset in finally, so taps
    // during a start return early and accept works again after a failure.
    var busy by remember { mutableStateOf(false) }
    // take(8) keeps at most eight characters, so "a1b2c3d4e5" becomes "a1b2c3d4" and a shorter id
    // is shown whole.
    val groupName = groupId.take(8) // short id
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF17212B), Color(0xFF0E1621)),
                    ),
                ).windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The avatar gets the shortened label as its display name but the full group id as its
        // key.
        MeshAvatar(displayName = groupName, pubKey = groupId, size = 104.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource(R.string.incoming_group_call),
            modifier = Modifier.testTag("group_incoming_screen"),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The sender is shown by the same eight-character prefix of its public key, filled into
        // the call_from string.
        Text(
            stringResource(R.string.call_from, fromPubKey.take(8)),
            color = Color(0xFF8A97A3),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(56.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Accept (join) - green.
            CallControlButton(
                icon = Icons.Filled.Call,
                contentDescription = stringResource(R.string.cd_accept_call),
                onClick = {
                    if (busy) return@CallControlButton
                    busy = true
                    container.pendingGroupCallInvite.value = null
                    scope.launch {
                        // Navigation runs only after start returns. If start throws, the screen
                        // stays put and the failure is caught so the user can tap accept again.
                        try {
                            container.groupCallController().start(groupId, callId)
                            // The route path puts callId before groupId after the "in" segment.
                            navController.navigate("group_call/in/$callId/$groupId") {
                                // Pops every destination above the chat list, this incoming screen
                                // included, while keeping the chat list itself, so going back from
                                // the call lands there rather than on the invite.
                                popUpTo(Screen.ChatList.route) { inclusive = false }
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown before the generic catch sees it, so a
                            // cancelled scope stops the coroutine instead of being treated as a
                            // failed start.
                            throw e
                        } catch (e: Exception) {
                            // Start failed; stay on this screen so accept can be tapped again.
                        } finally {
                            // Runs after success, failure and cancellation alike, so busy never
                            // stays stuck at true.
                            busy = false
                        }
                    }
                },
                modifier = Modifier.testTag("group_incoming_accept"),
                background = Color(0xFF34C759),
                size = 64.dp,
            )
            // Decline - red; only dismisses locally.
            CallControlButton(
                icon = Icons.Filled.CallEnd,
                contentDescription = stringResource(R.string.cd_decline_call),
                onClick = {
                    container.pendingGroupCallInvite.value = null
                    navController.popBackStack()
                },
                modifier = Modifier.testTag("group_incoming_decline"),
                background = Color(0xFFE8453C),
                size = 64.dp,
            )
        }
    }
}
