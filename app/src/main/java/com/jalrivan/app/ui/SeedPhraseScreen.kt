/*
 * Shows the recovery words from the onboarding view model's ShowSeedPhrase state as a numbered,
 * scrollable list, with one button to confirm them. The collected state flow drives recomposition.
 * In any other state the word list is empty, so nothing is listed and the button is disabled. A
 * tap on the button calls confirmSeedPhrase on the view model first and then navigates to the
 * username route, with nothing awaited in between.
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.jalrivan.app.R
import com.jalrivan.app.ui.components.MeshTopBar

/**
 * Shows the 12 recovery words of a newly created identity. Confirming moves on to the username
 * step.
 */
@Composable
fun SeedPhraseScreen(
    navController: NavController,
    viewModel: OnboardingViewModel,
) {
    val state by viewModel.state.collectAsState()
    // The words exist only while the state is ShowSeedPhrase; they are never shown again.
    val words = (state as? OnboardingState.ShowSeedPhrase)?.words.orEmpty()

    Scaffold(
        topBar = { MeshTopBar(title = stringResource(R.string.seed_title)) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(24.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Text(stringResource(R.string.seed_instruction), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))
            // Display numbering starts at 1 but the test tag keeps the zero-based index, so the
            // first word reads "1. word" and is tagged seed_word_0.
            words.forEachIndexed { i, word ->
                Text(
                    "${i + 1}. $word",
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .padding(vertical = 2.dp)
                        .testTag("seed_word_$i"),
                )
            }
            Spacer(Modifier.height(32.dp))
            // Disabled while no words are loaded, for example once the state has moved past
            // ShowSeedPhrase, so confirm cannot run on an empty list.
            Button(
                onClick = {
                    viewModel.confirmSeedPhrase()
                    navController.navigate(Screen.Username.route)
                },
                enabled = words.isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("seed_confirm"),
            ) {
                Text(stringResource(R.string.seed_written_down))
            }
        }
    }
}
