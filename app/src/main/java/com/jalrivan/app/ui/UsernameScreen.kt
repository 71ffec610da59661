/*
 * Shows the onboarding step where the user picks a username, registers it over a relay connection
 * made for the given identity, or skips the step. The view model's onboarding state, restore
 * overlay state and proof-of-work progress, along with the relay's connection state, are collected
 * as Compose state, and each change recomposes the screen. The typed name is checked locally, and
 * the register button is enabled only when that check passes, no registration is running and the
 * relay is connected. A restore overlay is drawn above the form, and navigation waits until it is
 * hidden.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.network.RelayConnection

/**
 * TopAppBar is an experimental Material 3 API, so the opt-in is needed for this composable to
 * compile without warnings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsernameScreen(
    container: AppContainer,
    identity: Identity,
    viewModel: OnboardingViewModel,
    onComplete: () -> Unit,
) {
    // Relay connection used for the register action and the connection indicator.
    val relay = remember(identity) { container.coreRelay(identity) }
    // Each of these values is read through a delegate, so a new emission from any of the flows
    // recomposes the parts of the screen that read it.
    val state by viewModel.state.collectAsState()
    val restoreOverlay by viewModel.restoreOverlay.collectAsStateWithLifecycle()
    val connectionState by relay.state.collectAsState()
    val powProgress by viewModel.powProgress.collectAsState()
    // rememberSaveable keeps the typed name across configuration changes, such as rotation, where
    // remember alone would reset it to empty.
    var username by rememberSaveable { mutableStateOf("") }

    // Navigate once onboarding is complete and no restore overlay is shown.
    LaunchedEffect(state, restoreOverlay) {
        // The effect restarts whenever state or restoreOverlay changes. If Complete arrives while
        // the overlay is still visible, nothing happens until the overlay turns Hidden, and then
        // the restarted effect calls onComplete.
        if (state is OnboardingState.Complete &&
            restoreOverlay is RestoreOverlayState.Hidden
        ) {
            onComplete()
        }
    }

    // Accepts 3 to 20 characters of lowercase letters, digits or underscores. For example, "ab"
    // fails for being too short, "alice_1" passes and "al-ice" fails because of the hyphen.
    val usernameValid = username.matches(Regex("^[a-z0-9_]{3,20}$"))
    // The message is null for every state except Error, so the error text below appears only in
    // that state.
    val errorMessage = (state as? OnboardingState.Error)?.message
    val registering = state is OnboardingState.RegisteringUsername
    val connected = connectionState is ConnectionState.Connected
    // All three conditions must hold. A valid name typed while the relay is still connecting
    // leaves the button disabled until the state becomes Connected.
    val canSubmit = usernameValid && !registering && connected

    // Children of a Box are drawn in order, so the RestoreOverlay declared after the Scaffold
    // appears on top of it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Scaffold(
            topBar = { TopAppBar(title = { Text(stringResource(R.string.username_title)) }) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .padding(16.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.username_explainer),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // Input is lowercased on every edit, so a pasted "Bob" becomes "bob" and passes
                // the lowercase-only check. The field is disabled while registering, so the name
                // cannot change during a request.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it.lowercase() },
                    label = { Text(stringResource(R.string.username_label)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("username_input"),
                    supportingText = {
                        if (!usernameValid && username.isNotEmpty()) {
                            // The rule error is hidden while the field is empty, so a fresh screen
                            // does not open in an error state.
                            Text(
                                stringResource(R.string.username_rule_error),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    },
                    isError = !usernameValid && username.isNotEmpty(),
                    singleLine = true,
                    enabled = !registering,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                    ),
                )
                if (errorMessage != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        errorMessage,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The connecting hint is hidden while registering, so only the registration status
                // shows at that time.
                if (!connected && !registering) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.connecting_to_relay),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (registering) {
                    Spacer(Modifier.height(16.dp))
                    // Copying the value to a local val allows the null check to smart-cast it,
                    // which a delegated property does not allow. A null value shows an
                    // indeterminate bar, and a non-null value shows a determinate bar at that
                    // fraction.
                    val progress = powProgress
                    if (progress != null) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        stringResource(R.string.securing_username),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(24.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Sends the relay created for this identity together with the current name.
                    // The result comes back through the state flow, not through a return value.
                    Button(
                        onClick = { viewModel.registerUsername(relay, username) },
                        modifier = Modifier.weight(1f),
                        enabled = canSubmit,
                    ) {
                        Text(
                            if (registering) stringResource(R.string.registering)
                            else stringResource(R.string.register_username, username),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Skipping is blocked during registration, the same as the text field, so a
                    // request in progress is not abandoned halfway.
                    TextButton(
                        onClick = { viewModel.skipUsername() },
                        modifier = Modifier.weight(1f),
                        enabled = !registering,
                    ) {
                        Text(stringResource(R.string.skip))
                    }
                }
            }
        }

        // The overlay receives the collected restore state. When dismissing makes that state
        // Hidden while onboarding is Complete, the navigation effect above calls onComplete.
        RestoreOverlay(
            state = restoreOverlay,
            onDismiss = { viewModel.dismissRestoreOverlay() },
        )
    }
}
