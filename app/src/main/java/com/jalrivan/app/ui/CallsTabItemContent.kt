/*
 * Renders one row of the call-history list. It turns the entry at the given index into an avatar,
 * a name line, a line with direction, video and outcome, and a short timestamp, then adds a
 * divider below. The name comes from the shared names map, keyed by peer public key. Tapping
 * anywhere on the row opens the chat with that peer.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController

import com.jalrivan.app.R
import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.ui.components.MeshAvatar

@Composable
internal fun CallsTabItemContent(
    items: List<CallLogEntity>,
    index: Int,
    names: MutableState<Map<String, String>>,
    navController: NavController
) {
    // The index must be within items; an out-of-range index throws instead of rendering nothing.
    val it = items[index]
    // With no known name, the label falls back to the first 8 characters of the public key, so
    // every peer still gets a short, stable label; keys shorter than 8 are shown whole.
    val displayName = names.value[it.peerPubKey] ?: it.peerPubKey.take(8)
    // Any outcome string other than the three listed, including unknown values, is shown as
    // canceled.
    val outcomeRes = when (it.outcome) {
        "answered" -> R.string.call_outcome_answered
        "missed" -> R.string.call_outcome_missed
        "declined" -> R.string.call_outcome_declined
        else -> R.string.call_outcome_canceled
    }
    val outcomeText = stringResource(outcomeRes)
    // Keyed on the controller and the entry, so the click lambda is rebuilt only when either
    // changes, not on every recomposition.
    val openChat = remember(navController, it) {
        {
            navController.navigate(
                Screen.Chat.createRoute(
                    it.peerPubKey
                )
            )
        }
    }
    // Only missed calls tint the name with the theme's error color.
    val isMissed = it.outcome == "missed"
    val nameStyleColor =
        if (isMissed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    // Uses the device's default locale and time zone in short date and time style; ts is read as
    // epoch milliseconds by java.util.Date.
    val dt = java.text.DateFormat.getDateTimeInstance(
        java.text.DateFormat.SHORT,
        java.text.DateFormat.SHORT
    ).format(
        java.util.Date(it.ts)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = openChat)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MeshAvatar(
            displayName = displayName,
            pubKey = it.peerPubKey,
            size = 44.dp
        )
        Spacer(modifier = Modifier.width(12.dp))
        // The weight gives the text column the leftover width, so the timestamp stays at the right
        // edge and long names are ellipsized.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                displayName,
                color = nameStyleColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the exact value "out" gives the outgoing arrow; any other value shows as
                // incoming.
                val arrow = if (it.direction == "out") "↗ " else "↙ "
                Text(
                    text = arrow,
                    style = MaterialTheme.typography.bodySmall
                )
                // The camera icon and its spacer appear only for video calls, so audio rows go
                // straight to the outcome text.
                if (it.withVideo) {
                    Icon(
                        imageVector = Icons.Filled.Videocam,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                }
                Text(
                    outcomeText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Text(
            text = dt,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
    // Each item draws its own divider below the row, including the last one.
    HorizontalDivider()
}
