/*
 * Draws a full-screen dimmed spinner with a restoring message while the restore is loading, draws
 * nothing while hidden, and hands both end states back to the caller through onDismiss. It keeps
 * no state of its own: the caller supplies the RestoreOverlayState, and the Failed reason is never
 * shown.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrivan.app.R

@Composable
fun RestoreOverlay(
    state: RestoreOverlayState,
    onDismiss: () -> Unit
) {
    // The when has no else branch and covers every subclass of the sealed class, so adding a new
    // state forces a branch here.
    when (state) {
        RestoreOverlayState.Hidden -> {}
        RestoreOverlayState.Loading -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x80000000))
                    .testTag("backup_overlay"),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.restoring_history),
                        color = Color.White
                    )
                }
            }
        }
        // Done and Failed draw nothing; they only trigger onDismiss.
        RestoreOverlayState.Done,
        is RestoreOverlayState.Failed -> {
            // Keyed on state, so onDismiss runs once when Done or Failed first composes, not on
            // every recomposition. A Failed with an equal reason is the same key and will not fire
            // again.
            LaunchedEffect(state) {
                onDismiss()
            }
        }
    }
}
