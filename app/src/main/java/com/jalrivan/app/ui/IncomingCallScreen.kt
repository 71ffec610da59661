/*
 * Shows a full-screen incoming call with the caller's avatar, name, an audio-or-video label and
 * accept and decline buttons. It rings and vibrates while it is in composition, choosing what to
 * play from the device ringer mode. The accept and decline buttons only ask the CallController to
 * act. The screen leaves through onResolved once the controller's state becomes IDLE, ENDED or
 * CONNECTED.
 */
package com.jalrivan.app.ui

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.jalrivan.app.ui.components.CallControlButton
import com.jalrivan.app.ui.components.MeshAvatar
import kotlinx.coroutines.launch

@Composable
fun IncomingCallScreen(
    callId: String,
    fromPubKey: String,
    displayName: String,
    callController: CallController,
    onResolved: () -> Unit
) {
    // Each new state triggers recomposition and restarts the LaunchedEffect keyed on it below.
    val state by callController.state.collectAsState()
    // Coroutines started from this scope are cancelled if the screen leaves composition before
    // they finish.
    val scope = rememberCoroutineScope()
    // Read once on first composition, so the label below does not change if the pending offer
    // changes later.
    val isVideo = remember { callController.pendingOfferIsVideo() }
    val context = LocalContext.current

    // Play ringtone and vibrate; stop them as soon as the screen leaves.
    DisposableEffect(Unit) {
        // If the AudioManager is unavailable, the mode falls back to normal, so the screen still
        // tries to ring and vibrate.
        val audio = ContextCompat.getSystemService(context, AudioManager::class.java)
        val ringerMode = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL

        var ringtone: Ringtone? = null
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            // Any exception while loading or starting the ringtone leaves ringtone null, and a
            // null from getRingtone does the same; onDispose then has nothing to stop.
            ringtone = runCatching {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                RingtoneManager.getRingtone(context, uri)?.apply {
                    // The attributes are set before play() so the sound is played with ringtone
                    // usage rather than default media usage.
                    audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    // The ringtone keeps looping until onDispose stops it.
                    isLooping = true
                    play()
                }
            }.getOrNull()
        }

        // Vibration runs in normal and vibrate modes and is skipped only in silent mode.
        val vibrator =
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) ContextCompat.getSystemService(context, Vibrator::class.java) else null
        runCatching {
            // The waveform waits 0 ms, vibrates 800 ms and pauses 1000 ms; repeat index 0 restarts
            // at the first entry until cancel().
            val pattern = longArrayOf(0, 800, 1000)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        }

        // Each stop call is wrapped separately, so a failure while stopping the ringtone still
        // lets the vibration be cancelled.
        onDispose {
            runCatching { ringtone?.stop() }
            runCatching { vibrator?.cancel() }
        }
    }

    // When the call ends, dismiss this screen.
    LaunchedEffect(state) {
        // This also runs for the state at first composition, so a screen opened while the call is
        // already IDLE or ENDED is dismissed at once.
        if (state == CallState.IDLE || state == CallState.ENDED) onResolved()
        // An accepted call is resolved through onResolved() as well.
        if (state == CallState.CONNECTED) onResolved()
    }

    // The window insets padding keeps the avatar and buttons clear of the status and navigation
    // bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF17212B), Color(0xFF0E1621))
                )
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp)
            .testTag("call_incoming_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        MeshAvatar(displayName = displayName, pubKey = fromPubKey, size = 104.dp)
        Spacer(Modifier.height(20.dp))
        Text(
            displayName,
            style = MaterialTheme.typography.headlineSmall,
            color = Color.White,
            modifier = Modifier.testTag("call_incoming_title")
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(if (isVideo) R.string.call_incoming_video else R.string.call_incoming_audio),
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFF8A97A3)
        )
        Spacer(Modifier.height(56.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
            // Tapping only starts acceptCall; the screen closes later, when the state reaches
            // CONNECTED and the LaunchedEffect calls onResolved.
            CallControlButton(
                icon = Icons.Filled.Call,
                contentDescription = stringResource(R.string.cd_accept_call),
                onClick = { scope.launch { callController.acceptCall(callId) } },
                modifier = Modifier.testTag("call_incoming_accept"),
                background = Color(0xFF34C759),
                size = 64.dp
            )
            // The screen is not closed here; decline is expected to move the state to IDLE or
            // ENDED, which triggers onResolved.
            CallControlButton(
                icon = Icons.Filled.CallEnd,
                contentDescription = stringResource(R.string.cd_decline_call),
                onClick = { scope.launch { callController.declineCall(callId) } },
                modifier = Modifier.testTag("call_incoming_decline"),
                background = Color(0xFFE8453C),
                size = 64.dp
            )
        }
    }
}
