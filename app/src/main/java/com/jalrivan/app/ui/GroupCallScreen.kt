/*
 * Shows an in-call screen for a group call: a lazy grid with one tile for the local user and one
 * per remote participant, a bottom bar of call controls, and a picture-in-picture of the local
 * camera. The controller's flows are collected with lifecycle awareness, so tiles recompose as
 * remote tracks come and go. Each control flips its own local flag, then passes the new value to
 * the controller. The screen pops itself off the navigation stack when the controller's state
 * reaches ENDED or when a hangup completes.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.calls.GroupCallController
import com.jalrivan.app.calls.GroupCallState
import com.jalrivan.app.calls.VideoRenderer
import com.jalrivan.app.ui.components.CallControlButton
import com.jalrivan.app.ui.components.MeshAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * GroupCallScreen — in-call grid of participant tiles with call controls.
 *
 * Remote tiles show the participant's video when available, otherwise an avatar.
 */
@Composable
fun GroupCallScreen(
    callId: String,
    groupId: String,
    container: AppContainer,
    navController: NavController,
) {
    // Coroutines started from this scope are tied to this composition, so a hangup launched from
    // the button is cancelled if the screen leaves composition first.
    val scope = rememberCoroutineScope()

    // Held with remember so the container is asked for a controller once, not on every
    // recomposition.
    val groupCallController = remember { container.groupCallController() }
    val remoteTracks by groupCallController.remoteTracks.collectAsStateWithLifecycle()
    val callState by groupCallController.state.collectAsStateWithLifecycle()
    val localVideoTrack by groupCallController.localVideoTrack.collectAsStateWithLifecycle()

    // These flags start as unmuted, camera off and speaker on. The controller's own state is never
    // read back, so they only mirror it through the calls the buttons make.
    var isMuted by remember { mutableStateOf(false) }
    var isVideoOn by remember { mutableStateOf(false) }
    var isSpeakerOn by remember { mutableStateOf(true) }
    // Stays empty until the identity loads. While it is empty, the self tile seeds its avatar with
    // the fallback "me".
    var myPubkey by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // The key store is read on the IO dispatcher. A missing identity or key yields the empty
        // string.
        myPubkey = withContext(Dispatchers.IO) {
            container.keyStore.loadIdentity()?.identityKey?.encodedPublicKey() ?: ""
        }
    }

    // Leave the screen once the call has ended.
    LaunchedEffect(callState) {
        // The effect restarts on every state change, and only ENDED triggers navigation.
        if (callState == GroupCallState.ENDED) {
            navController.popBackStack()
        }
    }

    Scaffold(
        modifier = Modifier.testTag("group_call_screen"),
        topBar = {},
        bottomBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // The flag is flipped before the call, so the controller receives the new value.
                // For example, tapping while unmuted sets isMuted to true and calls setMute(true).
                // The button shows as active while muted.
                CallControlButton(
                    icon = if (isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    contentDescription = stringResource(
                        if (isMuted) R.string.cd_unmute else R.string.cd_mute,
                    ),
                    onClick = { isMuted = !isMuted; groupCallController.setMute(isMuted) },
                    modifier = Modifier.testTag("group_call_mute"),
                    active = isMuted,
                )
                // active is the inverse of isVideoOn, so this button is highlighted when the
                // camera is off, in line with the mute button highlighting its off state.
                CallControlButton(
                    icon = if (isVideoOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    contentDescription = stringResource(
                        if (isVideoOn) R.string.cd_video_off else R.string.cd_video_on,
                    ),
                    onClick = { isVideoOn = !isVideoOn; groupCallController.setVideoEnabled(isVideoOn) },
                    modifier = Modifier.testTag("group_call_video_toggle"),
                    active = !isVideoOn,
                )
                // The icon is the same in both states; only the description and the active
                // highlight change.
                CallControlButton(
                    icon = Icons.Filled.VolumeUp,
                    contentDescription = stringResource(
                        if (isSpeakerOn) R.string.cd_speaker_off else R.string.cd_speaker_on,
                    ),
                    onClick = { isSpeakerOn = !isSpeakerOn; groupCallController.setSpeaker(isSpeakerOn) },
                    modifier = Modifier.testTag("group_call_speaker"),
                    active = isSpeakerOn,
                )
                // The pop runs only after hangup() returns inside the launched coroutine.
                CallControlButton(
                    icon = Icons.Filled.CallEnd,
                    contentDescription = stringResource(R.string.cd_hangup),
                    onClick = {
                        scope.launch {
                            groupCallController.hangup()
                            // With inclusive set to false, every destination above the chat list
                            // is removed and the chat list itself stays.
                            navController.popBackStack(Screen.ChatList.route, false)
                        }
                    },
                    modifier = Modifier.testTag("group_call_hangup"),
                    background = Color(0xFFE8453C),
                )
            }
        },
        containerColor = Color(0xFF0E1621),
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
        // Adaptive columns fit as many 160dp-minimum columns as the width allows. For example, a
        // 360dp width gives two columns of 180dp each.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(160.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Self tile
            item(key = "self") {
                // aspectRatio(1f) keeps every tile square at whatever width its column gets.
                Card(modifier = Modifier.aspectRatio(1f).padding(4.dp).testTag("group_call_self_tile")) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            MeshAvatar(stringResource(R.string.call_you), myPubkey.ifEmpty { "me" }, size = 64.dp)
                            Spacer(Modifier.height(8.dp))
                            // A muted indicator is appended to the label only while the local mute
                            // flag is set.
                            Text(
                                text = stringResource(R.string.call_you) + if (isMuted) " 🔇" else "",
                                color = Color.White,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                }
            }
            // Remote participant tiles
            items(remoteTracks.entries.toList(), key = { it.key }) { (pubkey, entry) ->
                Card(modifier = Modifier.aspectRatio(1f).padding(4.dp).testTag("group_call_tile_$pubkey")) {
                    // Tiles are keyed by pubkey, so a participant keeps the same tile when others
                    // join or leave. The entry's video track, when present, replaces the avatar.
                    val remoteVideo = entry.video
                    if (remoteVideo != null) {
                        VideoRenderer(
                            track = remoteVideo,
                            modifier = Modifier.fillMaxSize().testTag("group_call_tile_video_$pubkey"),
                        )
                    } else {
                        // Audio-only: show avatar
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            // The name shown is the first eight characters of the pubkey; a
                            // shorter key is shown whole.
                            MeshAvatar(
                                displayName = pubkey.take(8),
                                pubKey = pubkey,
                                size = 64.dp,
                            )
                        }
                    }
                }
            }
        }
            // Local self-view picture-in-picture.
            val selfVideo = localVideoTrack
            // Both the track and the local flag must be present. Turning video off hides the
            // picture-in-picture at once, even while the controller still exposes a track. As a
            // later child of the Box, it draws over the grid at the bottom-end corner.
            if (selfVideo != null && isVideoOn) {
                // Padding is applied after size, so the outer bounds stay 120 by 160 and the video
                // itself draws in 96 by 136.
                VideoRenderer(
                    track = selfVideo,
                    modifier = Modifier
                        .size(width = 120.dp, height = 160.dp)
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .testTag("group_call_video_local_pip"),
                )
            }
        }
    }
}
