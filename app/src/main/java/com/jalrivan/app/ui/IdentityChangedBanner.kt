/*
 * Renders a full-width banner whose background tint follows the given severity, with the message
 * text above a row of buttons. The caller owns all behaviour: the optional action and the dismiss
 * callback are invoked as passed, and the banner keeps no state of its own.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Banner showing [message] with an optional [action] button and a dismiss button.
 * Callers supply [severity] so the UI can choose a tint.
 */
@Composable
fun IdentityChangedBanner(
    severity: BannerSeverity,
    message: String,
    action: Pair<String, () -> Unit>? = null,
    onDismiss: () -> Unit = {}
) {
    // Because this when is used as an expression without an else branch, it must cover every
    // BannerSeverity case, so adding a severity requires a new tint here.
    val containerColor = when (severity) {
        BannerSeverity.Info -> Color(0xFFFFF7CC)
        BannerSeverity.Blocking -> Color(0xFFFFDADA)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = message)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The Pair destructures into label and click handler; when action is null, only the
            // Dismiss button appears.
            action?.let { (label, onClick) ->
                Button(onClick = onClick) { Text(label) }
            }
            // The Dismiss button is always shown, but with the default onDismiss it does nothing.
            Button(onClick = onDismiss) { Text("Dismiss") }
        }
    }
}
