/*
 * Shows the outgoing-call screen, starts the call once, and closes it when the call controller's
 * state says so. The controller's state and local video track flows are collected as Compose
 * state. A state-keyed effect records whether CALLING has been seen and asks
 * outgoingCallScreenShouldClose whether to call onEnded. The cancel button only asks the
 * controller to hang up. Leaving the screen happens when the resulting state reaches the state
 * effect.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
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

import com.jalrivan.app.R
import com.jalrivan.app.calls.CallController
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.calls.VideoRenderer
import com.jalrivan.app.ui.components.CallControlButton
import com.jalrivan.app.ui.components.MeshAvatar

import kotlinx.coroutines.launch

/**
 * Full-screen UI shown while we wait for the remote side to pick up our [CallController.startCall].
 *
 * The call request is sent from a [LaunchedEffect] keyed on [contactPubKey], so recomposition
 * does not send it again.
 */
@Composable
fun OutgoingCallScreen(
    contactPubKey: String,
    displayName: String,
    withVideo: Boolean = false,
    callController: CallController,
    onEnded: () -> Unit,
) {
    // The same state value drives both the close check and the status text, so each controller
    // transition recomposes the text and restarts the state effect.
    val state by callController.state.collectAsState()
    // The track stays null until the controller provides one, so the preview is drawn only after
    // that and only for video calls.
    val localTrack by callController.localVideoTrack.collectAsState()
    // The scope is tied to this composition, so a hangup coroutine launched from it is cancelled
    // if the screen leaves composition first.
    val scope = rememberCoroutineScope()

    LaunchedEffect(contactPubKey) {
        callController.startCall(contactPubKey, video = withVideo)
    }

    // Guard against exiting on the very first frame before CallController flips IDLE to CALLING.
    var sawCalling by remember { mutableStateOf(false) }
    // sawCalling is set before the close check and is not an effect key. For example, the sequence
    // IDLE, CALLING, IDLE keeps the screen open on the first IDLE and closes it on the second.
    LaunchedEffect(state) {
        if (state == CallState.CALLING) sawCalling = true
        if (outgoingCallScreenShouldClose(state, sawCalling)) onEnded()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF17212B),
                        Color(0xFF0E1621),
                    )
                )
            )
            .testTag("call_outgoing_screen"),
    ) {
        // The preview is drawn before the Column inside the Box, so the avatar, texts and cancel
        // button are layered over the full-screen video.
        if (withVideo && localTrack != null) {
            VideoRenderer(
                track = localTrack!!,
                mirror = true,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("call_video_local"),
            )
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MeshAvatar(displayName = displayName, pubKey = contactPubKey, size = 104.dp)
            Spacer(Modifier.height(20.dp))
            Text(
                displayName,
                modifier = Modifier.testTag("call_outgoing_title"),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(12.dp))
            // States not listed here, such as ENDED, show an empty status line rather than a stale
            // label.
            val status = when (state) {
                CallState.IDLE, CallState.CALLING -> stringResource(R.string.call_calling)
                CallState.CONNECTED -> stringResource(R.string.call_on_call)
                CallState.MISSED_OUT -> stringResource(R.string.call_no_answer)
                else -> ""
            }
            Text(
                status,
                modifier = Modifier.testTag("call_outgoing_status"),
                color = Color(0xFF8A97A3),
            )
            Spacer(Modifier.height(56.dp))
            // This click does not call onEnded itself. The screen closes only once the state
            // effect sees a state that outgoingCallScreenShouldClose accepts.
            CallControlButton(
                icon = Icons.Filled.CallEnd,
                contentDescription = stringResource(R.string.cd_cancel_call),
                background = Color(0xFFE8453C),
                size = 64.dp,
                modifier = Modifier.testTag("call_outgoing_cancel"),
                onClick = {
                    scope.launch { callController.hangup() }
                },
            )
        }
    }
}

/**
 * Decides whether the outgoing call UI should finish and navigate away.
 *
 * CONNECTED, ENDED and MISSED_OUT always finish. IDLE only finishes after CALLING has been seen
 * at least once; otherwise the effect would close the screen on the first frame while the state
 * is still IDLE.
 */
fun outgoingCallScreenShouldClose(state: CallState, sawCalling: Boolean): Boolean =
    when (state) {
        // Reaching CONNECTED also ends this screen, so the on-call label in the status text only
        // shows until that close takes effect.
        CallState.CONNECTED -> true
        CallState.ENDED, CallState.MISSED_OUT -> true
        // With sawCalling false, for example on the first frame before startCall has moved the
        // state, this returns false and the screen stays open.
        CallState.IDLE -> sawCalling // only close if we have actually been ringing
        else -> false
    }
