/*
 * Shows a wipe countdown that calls onWipe when the seconds state reaches zero or when the erase
 * button is tapped. A single coroutine started by LaunchedEffect lowers the shared seconds state
 * once per second, and the keep button writes into that same state, so the running loop continues
 * from the new value rather than restarting. The extended flag lets the keep button work only once
 * and switches its label.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrivan.app.R
import kotlinx.coroutines.delay

/**
 * Full-screen pairing countdown (60s default, reset once to 300s when kept).
 * The root insets for the safe drawing area.
 */
@Composable
fun PairingCompleteScreen(onWipe: () -> Unit) {
    var seconds by remember { mutableIntStateOf(60) }
    var extended by remember { mutableStateOf(false) }
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // if it leaves, in which case onWipe is not called from here.
    LaunchedEffect(Unit) {
        // The condition is re-read after every tick, so a keep tap at 12 seconds left sets 300 and
        // the loop runs about 300 more seconds.
        while (seconds > 0) {
            delay(1000)
            // Each decrement recomposes the countdown text below.
            seconds--
        }
        onWipe()
    }
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.pair_complete_title), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        // The current seconds value is passed as the format argument of the string resource.
        Text(stringResource(R.string.pair_wipe_countdown, seconds))
        Spacer(Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Button(
                onClick = onWipe,
                modifier = Modifier.testTag("pair_countdown_erase_now"),
            ) { Text(stringResource(R.string.pair_erase_now)) }
            Spacer(Modifier.width(12.dp))
            // Setting extended disables this button, so the reset to 300 can happen only once.
            OutlinedButton(
                onClick = {
                    extended = true
                    seconds = 300
                },
                enabled = !extended,
                modifier = Modifier.testTag("pair_countdown_keep"),
            ) {
                // The label comes from extended: it shows the keep text before the tap and the
                // extended text after.
                Text(
                    if (extended) {
                        stringResource(R.string.pair_extended_5min)
                    } else {
                        stringResource(R.string.pair_keep_5min)
                    },
                )
            }
        }
    }
}
