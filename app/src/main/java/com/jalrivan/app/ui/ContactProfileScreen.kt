/*
 * Renders a contact's profile from the view model's state flow and starts loading that state once
 * it enters composition. Name, handle and the mute and verified switches are drawn from the
 * collected state, and each switch forwards changes to the view model. Block, delete, call and
 * video are handed to caller callbacks, and delete is gated behind a local confirmation dialog.
 * The safety number, full public key and any key-change notice sit in a section that starts
 * collapsed and is expanded by a local toggle.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalrivan.app.R
import java.time.Instant

/**
 * Contact profile screen showing identity details, safety number, and contact actions.
 *
 * - Displays the derived safety number for out-of-band verification
 * - Shows a warning when the contact's key changed after it was first seen
 * - "Verified" toggle marks the contact as verified
 * - "Block" and "Delete chat" actions, with a confirmation dialog before deleting
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactProfileScreen(
    viewModel: ContactProfileViewModel,
    onBack: () -> Unit,
    onBlock: () -> Unit = {},
    onDelete: () -> Unit = {},
    onCall: (() -> Unit)? = null,
    onVideo: (() -> Unit)? = null,
) {
    // Each new emission from the view model recomposes the screen; collection pauses while the
    // lifecycle is below STARTED, so updates made in the background show on return.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Keyed on the view model, so load runs once when the screen enters composition, again if a
    // different view model instance is passed, and again if the screen leaves and re-enters
    // composition.
    LaunchedEffect(viewModel) {
        viewModel.load()
    }

    // Held with remember rather than saved state, so a pending confirmation is dropped if the
    // composable is recreated, for example on a configuration change.
    var showDeleteDialog by remember { mutableStateOf(false) }

    if (showDeleteDialog) {
        // Dismissing by tapping outside or pressing back, cancelling and confirming all clear the
        // flag; confirm clears it before calling onDelete, so the dialog is already closed when
        // the caller acts or navigates away.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    onDelete()
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text("Cancel")
                }
            },
            title = {
                Text("Delete chat?")
            },
            text = {
                Text("All local messages with this contact will be removed immediately.")
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        state.displayName.ifEmpty {
                            // Fallback title when no display name is set: the first 8 characters
                            // of the key, or the whole key if it is shorter; an empty key yields
                            // an empty title.
                            state.contactPubKey.take(8)
                        }
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.testTag("nav_back"),
                        content = ComposableSingletonsContactProfileScreen.`lambda-5`,
                    )
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Shown only when a username exists; an empty but non-null username still renders a
            // lone "@".
            state.username?.let { username ->
                Text("@$username", style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(16.dp))
            }

            // Voice / Video call buttons — only shown when handlers are provided.
            if (onCall != null || onVideo != null) {
                // Each button present takes weight 1, so a single button fills the row and two
                // buttons split it evenly with an 8dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (onCall != null) {
                        OutlinedButton(
                            onClick = onCall,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("contact_profile_call_button"),
                        ) {
                            Text("🎤 Call")
                        }
                    }
                    if (onVideo != null) {
                        OutlinedButton(
                            onClick = onVideo,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("contact_profile_video_button"),
                        ) {
                            Text("🎥 Video")
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // Mute notifications toggle.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .testTag("contact_mute_row"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the label take the remaining width, which pushes the switch to the
                // trailing edge.
                Text(stringResource(R.string.mute_notifications), modifier = Modifier.weight(1f))
                // The new checked value is ignored and toggleMuted is called instead, so the
                // switch only moves once the view model emits an updated muted flag.
                Switch(
                    checked = state.muted,
                    onCheckedChange = { viewModel.toggleMuted() },
                    modifier = Modifier.testTag("contact_mute_switch"),
                )
            }
            Spacer(Modifier.height(8.dp))

            // Danger zone: Block + Delete chat.
            FilledTonalButton(
                onClick = onBlock,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Text("Block")
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = { showDeleteDialog = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("contact_delete_button"),
            ) {
                Text("Delete chat")
            }

            Spacer(Modifier.height(24.dp))

            // Security details, collapsed behind a toggle.
            var securityExpanded by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("security_details_toggle"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = { securityExpanded = !securityExpanded }) {
                    Text(stringResource(R.string.contact_security_details))
                    Spacer(Modifier.width(4.dp))
                    // The arrow glyph flips to show whether the section is expanded or collapsed.
                    Text(if (securityExpanded) "\u25B2" else "\u25BC")
                }
            }

            if (securityExpanded) {
                // Safety number table.
                Text(
                    stringResource(R.string.contact_safety_number),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // Format SN as rows of three 5-character groups.
                        val groups = state.safetyNumber.replace(" ", "").chunked(5)
                        // Three groups per row, so 12 groups give 4 rows, and a leftover of 1 or 2
                        // groups forms a shorter last row that SpaceEvenly still spreads across
                        // the width; an empty safety number draws no rows.
                        for (row in groups.chunked(3)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                            ) {
                                for (chunk in row) {
                                    Text(
                                        text = chunk,
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 20.sp,
                                    )
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))

                // Verification toggle.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.contact_verified),
                        modifier = Modifier.padding(end = 16.dp),
                    )
                    // Same pattern as the mute switch: the click is turned into toggleVerified,
                    // and the displayed value follows state.verified rather than the tapped value.
                    Switch(
                        checked = state.verified,
                        onCheckedChange = { viewModel.toggleVerified() },
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Full public key (hex).
                Text(
                    stringResource(R.string.contact_public_key),
                    style = MaterialTheme.typography.labelMedium,
                )
                // The key is shown unformatted in a small monospace font.
                Text(
                    text = state.contactPubKey,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )

                // Key changed warning.
                if (state.lastChangedAt > state.firstSeenAt) {
                    // Instant.toString formats the timestamp as ISO-8601 in UTC, not in the
                    // device's local time zone.
                    val changedTs = Instant.ofEpochSecond(state.lastChangedAt)
                    Spacer(Modifier.height(16.dp))
                    // The formatted timestamp is passed as the format argument of the key-changed
                    // string resource.
                    Text(
                        stringResource(R.string.contact_safety_changed,
                            changedTs.toString()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
