/*
 * Shows an ongoing call and turns taps into calls on a CallController. Call state, video tracks,
 * the video flag and both screen-share flags come from the controller's flows through
 * collectAsState, so the UI follows what the controller reports. Mute and speaker are kept as
 * local state and pushed to the controller on each tap. Turning video on goes through a
 * camera-permission check, and starting a share goes through a system consent launcher, before the
 * controller is asked. A once-per-second ticker shows the call duration, and an effect calls
 * onEnded as soon as the call state is anything but CONNECTED.
 */
package com.jalrivan.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalrivan.app.R
import com.jalrivan.app.calls.CallController
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.calls.VideoRenderer
import com.jalrivan.app.ui.components.CallControlButton
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The in-call surface. Shows remote video while the peer's camera or screen
 * share is active, otherwise call status and duration. Bottom controls: mute,
 * video, camera flip, screen share, speaker, hangup. While the peer shares
 * their screen a banner is shown. Calls [onEnded] once the call is no longer
 * connected.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InCallScreen(
    callController: CallController,
    onEnded: () -> Unit,
) {
    // Each collectAsState recomposes the screen when its flow emits; state also keys both the
    // duration ticker and the end-of-call effect below.
    val state by callController.state.collectAsState()
    val remoteVideo by callController.remoteVideoTrack.collectAsState()
    val localVideo by callController.localVideoTrack.collectAsState()
    // The video button reads this flow instead of local state, so its icon changes only after the
    // controller emits the new value, not at the moment of the tap.
    val videoEnabled by callController.videoEnabled.collectAsState()
    val remoteActive by callController.remoteVideoActive.collectAsState()
    // These two start false each time the screen enters composition; remember keeps them across
    // recompositions, and the controller only learns their values from the button handlers.
    var micMuted by remember { mutableStateOf(false) }
    var speakerOn by remember { mutableStateOf(false) }
    // Every controller call launched here runs in this composition's scope, so unfinished calls
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // screenSharing is this device's own share and hides the local preview; remoteScreenSharing is
    // the peer's and drives the banner and the remote video.
    val screenSharing by callController.screenSharing.collectAsState()
    val remoteShareActive by callController.remoteScreenSharing.collectAsState()

    // Screen-share consent: the system's MediaProjection result Intent is
    // handed to the controller to start capture.
    val shareLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // The condition above has already excluded a null data Intent; if the user declines,
            // nothing is launched and the share button stays off.
            scope.launch { callController.startScreenShare(result.data!!) }
        }
    }

    // Camera permission: only prompted when the user turns video on.
    val camPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) scope.launch { callController.setVideoEnabled(true) }
    }

    // Captured once when the screen first composes, so the duration counts from when this screen
    // appeared, not from any time the controller holds.
    val startMs = remember { System.currentTimeMillis() }
    // produceState restarts whenever state changes; the loop runs only while CONNECTED, and after
    // that the last value stays. For example, 125 seconds after startMs the value is 125.
    val duration by produceState(0L, state) {
        while (state == CallState.CONNECTED) {
            // Integer division drops the remainder, so 2999 ms elapsed shows as 2 seconds.
            value = (System.currentTimeMillis() - startMs) / 1000
            delay(1000)
        }
    }
    // Runs on first composition and again on each change of state, so any non-CONNECTED value,
    // including the first one seen, and every later change to another such value calls onEnded.
    LaunchedEffect(state) {
        if (state != CallState.CONNECTED) onEnded()
    }

    // Children of the Box are drawn in order: the video or status first, then the banner, the
    // local preview, and the controls last, on top.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF17212B), Color(0xFF0E1621))))
            .testTag("call_in_screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // A remote track alone is not enough: with both activity flags false, the status view is
        // shown instead. The !! is needed because delegated state cannot be smart-cast.
        if (remoteVideo != null && (remoteActive || remoteShareActive)) {
            // Full-bleed remote video: the peer's camera, or their screen
            // while they share it.
            VideoRenderer(
                track = remoteVideo!!,
                modifier = Modifier.fillMaxSize().testTag("call_video_remote"),
            )
        } else {
            // No remote video: show call status and duration.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The status line is a fixed string; only the duration text below it changes while
                // connected.
                Text(
                    text = stringResource(R.string.call_on_call),
                    style = MaterialTheme.typography.headlineSmall,
                    color = Color.White,
                    modifier = Modifier.testTag("call_in_status"),
                )
                Spacer(Modifier.height(8.dp))
                // Shows m:ss from the produceState value, for example 0:00 before the first tick.
                Text(
                    text = formatDuration(duration),
                    color = Color(0xFF8A97A3),
                )
            }
        }

        // Banner at the top while the peer is sharing their screen.
        if (remoteShareActive) {
            // Drawn after the remote video so it overlays it; the safeDrawing inset keeps it clear
            // of the status bar and cutouts.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(top = 16.dp)
                    .testTag("call_in_screen_banner"),
                color = MaterialTheme.colorScheme.primaryContainer,
            ) {
                Text(
                    text = stringResource(R.string.call_in_screen_banner),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }

        // Picture-in-picture local preview above the controls, shown while
        // local video is on and we're not sharing the screen. The aspect
        // ratio comes from the renderer via onAspectRatioChanged; the PiP fixes one
        // dimension (width when landscape, height when portrait).
        if (localVideo != null && videoEnabled && !screenSharing) {
            // This state lives inside the if, so it resets to 0.75 each time the preview leaves
            // and re-enters composition. onAspectRatioChanged then corrects it.
            var previewAspect by remember { mutableStateOf(0.75f) /* default 4:3 portrait-ish */ }
            // One side is fixed at 180dp and aspectRatio derives the other: at 16:9 (about 1.78)
            // the preview is 180dp wide and about 101dp tall; at 0.75 it is 180dp tall and 135dp
            // wide.
            val pipSize = if (previewAspect >= 1f) {
                // landscape / square
                Modifier.width(180.dp)
            } else {
                // portrait
                Modifier.height(180.dp)
            }
            // The size modifier comes before aspectRatio so the ratio has one fixed side to work
            // from; the 140dp bottom padding lifts the preview above the control column.
            VideoRenderer(
                track = localVideo!!,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(end = 16.dp, bottom = 140.dp)
                    .then(pipSize)
                    .aspectRatio(previewAspect)
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("call_video_local_pip"),
                mirror = true,
                overlay = true,
                fit = true,
                onAspectRatioChanged = { previewAspect = it },
            )
        }

        // The controls are anchored bottom-center inside the safe-drawing insets, with the hangup
        // button under the wrapping row.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FlowRow so the controls wrap when the row is too narrow.
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // micMuted is flipped before setMute, so the controller receives the state that
                // the icon now shows; the button is highlighted while muted.
                CallControlButton(
                    icon = if (micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    contentDescription = stringResource(if (micMuted) R.string.cd_unmute else R.string.cd_mute),
                    active = micMuted,
                    onClick = { micMuted = !micMuted; callController.setMute(micMuted) },
                    modifier = Modifier.testTag("call_in_mute"),
                )
                // Turning video off goes straight to the controller; turning it on first needs the
                // camera permission.
                CallControlButton(
                    icon = if (videoEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                    contentDescription = stringResource(if (videoEnabled) R.string.cd_video_off else R.string.cd_video_on),
                    active = !videoEnabled,
                    onClick = {
                        if (videoEnabled) {
                            scope.launch { callController.setVideoEnabled(false) }
                        } else {
                            // The permission is checked at tap time: if already granted, video is
                            // enabled at once; otherwise the request launcher's callback enables
                            // it only on a grant, and a denial leaves video off.
                            val granted = ContextCompat.checkSelfPermission(
                                ctx, Manifest.permission.CAMERA,
                            ) == PackageManager.PERMISSION_GRANTED
                            if (granted) {
                                scope.launch { callController.setVideoEnabled(true) }
                            } else {
                                camPermLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                    },
                    modifier = Modifier.testTag("call_in_video_toggle"),
                )
                // Called directly rather than launched in the scope.
                CallControlButton(
                    icon = Icons.Filled.Cameraswitch,
                    contentDescription = stringResource(R.string.cd_flip_camera),
                    onClick = { callController.flipCamera() },
                    modifier = Modifier.testTag("call_in_camera_flip"),
                )
                // Stopping goes straight to the controller; starting needs a consent result
                // Intent, either from the system dialog or from the marker-file path below.
                CallControlButton(
                    icon = if (screenSharing) Icons.Filled.StopScreenShare else Icons.Filled.ScreenShare,
                    contentDescription = stringResource(
                        if (screenSharing) R.string.cd_stop_share else R.string.cd_share_screen,
                    ),
                    active = screenSharing,
                    onClick = {
                        if (screenSharing) {
                            scope.launch { callController.stopScreenShare() }
                        } else {
                            // With the e2e marker file present, sharing starts
                            // with an empty Intent instead of asking the system
                            // for capture consent.
                            if (File("/data/local/tmp/jalrivan_screen_share_e2e").exists()) {
                                scope.launch { callController.startScreenShare(Intent()) }
                            } else {
                                // The consent Intent goes through shareLauncher, whose callback
                                // starts capture only on RESULT_OK with data.
                                val mpi: Intent = ctx.getSystemService(MediaProjectionManager::class.java)!!
                                    .createScreenCaptureIntent()
                                shareLauncher.launch(mpi)
                            }
                        }
                    },
                    modifier = Modifier.testTag("call_in_screen_toggle"),
                )
                // The icon stays the same in both states; only the highlight and the content
                // description follow speakerOn, which is flipped before setSpeaker as with mute.
                CallControlButton(
                    icon = Icons.Filled.VolumeUp,
                    contentDescription = stringResource(if (speakerOn) R.string.cd_speaker_on else R.string.cd_speaker_off),
                    active = speakerOn,
                    onClick = { speakerOn = !speakerOn; callController.setSpeaker(speakerOn) },
                    modifier = Modifier.testTag("call_in_speaker"),
                )
            }
            Spacer(Modifier.height(8.dp))
            // Hangup does not call onEnded itself; the screen leaves only when the controller's
            // state moves away from CONNECTED and the effect above reacts.
            CallControlButton(
                icon = Icons.Filled.CallEnd,
                contentDescription = stringResource(R.string.cd_hangup),
                onClick = { scope.launch { callController.hangup() } },
                modifier = Modifier.testTag("call_in_hangup"),
                background = Color(0xFFE8453C),
                size = 64.dp,
            )
        }
    }
}

/**
 * Minutes are not capped at 60 and seconds are zero-padded to two digits, so 3725 seconds formats
 * as 62:05.
 */
private fun formatDuration(secs: Long): String {
    val m = secs / 60
    val s = secs % 60
    return "%d:%02d".format(m, s)
}
