/*
 * Collects a display name and, in restore mode, a recovery phrase, and passes them to
 * OnboardingViewModel. Navigation follows from the view model's state, not from the button click.
 * The button calls createIdentity or restoreFromSeedPhrase, the view model publishes a new state,
 * and a LaunchedEffect keyed on that state moves to the seed phrase or username screen. The typed
 * input and the restore toggle are kept with rememberSaveable, and an Error state is shown under
 * the fields.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R

/**
 * First screen of a fresh install: create an identity from a display name, restore one from its
 * recovery phrase, or link this device to another one.
 *
 * The view model lives on the onboarding back stack entry, so the seed phrase and username
 * screens share it.
 */
@Composable
fun OnboardingScreen(
    navController: NavController,
    container: AppContainer,
) {
    // The factory gets the key store, the backup manager and a lambda that calls
    // rerunPostConnectedWork. When that lambda runs is up to the view model.
    val viewModel: OnboardingViewModel = viewModel(
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            container.rerunPostConnectedWork()
        },
    )
    // Every new state recomposes the screen and restarts the LaunchedEffect below.
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the typed text and the toggle across configuration changes, so
    // rotating mid-phrase loses nothing.
    var displayName by rememberSaveable { mutableStateOf("") }
    var seedInput by rememberSaveable { mutableStateOf("") }
    // False: create a new account. True: restore one from its recovery phrase.
    var restoring by rememberSaveable { mutableStateOf(false) }

    // The effect runs when the screen enters composition and again whenever state changes.
    // launchSingleTop stops a navigate to a destination already on top from adding a second copy.
    LaunchedEffect(state) {
        when (state) {
            // A new identity shows its recovery phrase first.
            is OnboardingState.ShowSeedPhrase ->
                navController.navigate(Screen.SeedPhrase.route) { launchSingleTop = true }
            // A restored identity goes straight to the username step.
            OnboardingState.ReadyForUsername ->
                navController.navigate(Screen.Username.route) { launchSingleTop = true }
            else -> {}
        }
    }

    // Words may be separated by any whitespace, including new lines.
    val words = seedInput.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Create mode needs only a non-blank name. Restore mode also needs exactly 12 words: "  Apple
    // banana\ncherry " gives 3 words and keeps the button disabled.
    val canSubmit = displayName.isNotBlank() && (!restoring || words.size == 12)
    // Only an Error state yields a message. Any other state gives null and hides the error text.
    val errorMessage = (state as? OnboardingState.Error)?.message

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(24.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Text(stringResource(R.string.tagline), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(32.dp))
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                label = { Text(stringResource(R.string.onb_display_name)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("onboarding_display_name"),
            )
            // Hiding the phrase field does not clear seedInput, so switching back to restore shows
            // the earlier text again.
            if (restoring) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = seedInput,
                    onValueChange = { seedInput = it },
                    label = { Text(stringResource(R.string.onb_seed_label)) },
                    minLines = 3,
                        modifier = Modifier
                        .fillMaxWidth()
                        .testTag("onboarding_seed_input"),
                )
            }
            if (errorMessage != null) {
                Spacer(Modifier.height(8.dp))
                Text(errorMessage, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(24.dp))
            // The restore branch passes the normalized words list, not raw seedInput, so the view
            // model gets lower-case words with the whitespace removed.
            Button(
                onClick = {
                    if (restoring) viewModel.restoreFromSeedPhrase(words, displayName)
                    else viewModel.createIdentity(displayName)
                },
                enabled = canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("onboarding_submit"),
            ) {
                Text(
                    if (restoring) stringResource(R.string.onb_restore_account)
                    else stringResource(R.string.onb_create_account),
                )
            }
            Spacer(Modifier.height(32.dp))
            Text(
                stringResource(R.string.other_ways),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Toggling changes only restoring, not the view model state, so an earlier error
            // message stays visible until the state changes.
            TextButton(
                onClick = { restoring = !restoring },
                modifier = Modifier.testTag("onboarding_restore_toggle"),
            ) {
                Text(
                    if (restoring) stringResource(R.string.onb_create_new_instead)
                    else stringResource(R.string.onb_restore_from_seed),
                )
            }
            // This navigate has no popUpTo, so onboarding stays on the back stack and Back returns
            // here.
            TextButton(
                onClick = { navController.navigate(Screen.PairingEnterCode.route) },
                modifier = Modifier.testTag("onboarding_pair_device"),
            ) {
                Text(stringResource(R.string.onb_have_another_device))
            }
        }
    }
}
