/*
 * Shows the screen where the user types a pairing code and joins as the target side. It watches
 * two view-model streams, the target pairing state and the restore overlay, and keeps the typed
 * code in saveable state. From these it works out whether the code is valid, whether a join is in
 * progress, and which error message to show. Continue passes the code to startAsTarget, and later
 * state changes drive the button label and navigation. The restore overlay is drawn over the whole
 * screen.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalrivan.app.R
import com.jalrivan.app.crypto.CrockfordBase32
import com.jalrivan.app.ui.components.MeshTopBar

/**
 * Enter-the-code screen (TARGET). The field only accepts Crockford Base32
 * characters and dashes, uppercased automatically; "Continue" starts the
 * join with the entered code.
 */
@Composable
fun PairingEnterCodeScreen(
    viewModel: PairingViewModel,
    onBack: () -> Unit,
    onComplete: () -> Unit,
) {
    val targetState by viewModel.target.collectAsState()
    val restoreOverlay by viewModel.restoreOverlay.collectAsStateWithLifecycle()
    // rememberSaveable keeps the partly typed code across configuration changes.
    var code by rememberSaveable { mutableStateOf("") }

    // Leave the screen once pairing is done and the restore overlay is hidden.
    LaunchedEffect(targetState, restoreOverlay) {
        // The effect reruns whenever either key changes. If Done arrives while the overlay is
        // still showing, onComplete waits until the overlay becomes Hidden.
        if (targetState is PairingTargetState.Done &&
            restoreOverlay is RestoreOverlayState.Hidden) {
            onComplete()
        }
    }

    // Together with busy, this decides whether Continue can be pressed.
    val valid = CrockfordBase32.isValid(code)
    // These four in-progress states lock both the field and the button, so the code can't be
    // changed during a join. Error is not in this list, so after a failure the user can edit the
    // code and retry.
    val busy = targetState is PairingTargetState.Connecting ||
        targetState is PairingTargetState.Joining ||
        targetState is PairingTargetState.Receiving ||
        targetState is PairingTargetState.Decrypting
    // Known reason strings map to their own messages. Any other reason falls back to the generic
    // message with the raw reason inserted. For example, "timeout" gives err_pair_timeout, while
    // "foo" gives toast_error_generic with "foo".
    val error = when (val s = targetState) {
        is PairingTargetState.Error ->
            when (s.reason) {
                "invalid_code" -> stringResource(R.string.err_pair_invalid_code)
                "decrypt_failed" -> stringResource(R.string.err_pair_decrypt)
                "not_found" -> stringResource(R.string.err_pair_not_found)
                "timeout" -> stringResource(R.string.err_pair_timeout)
                "rate_limited" -> stringResource(R.string.err_pair_rate_limited)
                "initiator_gone" -> stringResource(R.string.err_pair_initiator_gone)
                else -> stringResource(R.string.toast_error_generic, s.reason)
            }
        else -> null
    }

    // The Box stacks RestoreOverlay after the Scaffold, so the overlay draws on top of the whole
    // screen.
    Box(modifier = Modifier.fillMaxSize()) {
    // Back calls cancelTarget before onBack, so leaving the screen also stops the target-side
    // pairing.
    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.pair_enter_title),
                navigationIcon = {
                    IconButton(
                        onClick = { viewModel.cancelTarget(); onBack() },
                        modifier = Modifier.testTag("nav_back"),
                    ) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .padding(innerPadding)
                    .padding(16.dp)
                    .fillMaxSize(),
        ) {
            Text(
                stringResource(R.string.pair_enter_instruction),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            // Filtering happens before truncation, so pasted text keeps its first 14 accepted
            // characters. For example, "ab-c1o" becomes "AB-C1O", and the O is dropped because it
            // is not in the allowed set, leaving "AB-C1".
            OutlinedTextField(
                value = code,
                onValueChange = { raw ->
                    // Uppercase + filter to only Base32 Crockford chars + '-'.
                    val upper = raw.uppercase().filter { it == '-' || it in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }
                    code = upper.take(14)
                },
                modifier = Modifier.fillMaxWidth().testTag("pairing_code_input"),
                enabled = !busy,
                textStyle =
                    MaterialTheme.typography.headlineSmall.copy(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 22.sp,
                    ),
                label = { Text(stringResource(R.string.pair_enter_title)) },
                keyboardOptions =
                    KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
            )
            // The error message and its spacing appear only in the Error state.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(24.dp))
            // The completion callback passed here is empty. Navigation happens instead through the
            // LaunchedEffect that watches targetState.
            Button(
                onClick = {
                    viewModel.startAsTarget(code) {}
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = valid && !busy,
            ) {
                // In-progress states and Done each get their own label. Idle, Error and any other
                // state show the Continue label.
                val label =
                    when (targetState) {
                        is PairingTargetState.Connecting -> stringResource(R.string.pair_connecting_btn)
                        is PairingTargetState.Joining -> stringResource(R.string.pair_joining)
                        is PairingTargetState.Receiving -> stringResource(R.string.pair_receiving)
                        is PairingTargetState.Decrypting -> stringResource(R.string.pair_decrypting)
                        is PairingTargetState.Done -> stringResource(R.string.pair_done)
                        else -> stringResource(R.string.pair_continue)
                    }
                Text(label)
            }
            // The weighted spacer takes up the leftover height, which pushes the note to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.pair_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Dismissing calls dismissRestoreOverlay. If that leaves the overlay Hidden while the state is
    // Done, the effect above then calls onComplete.
    RestoreOverlay(state = restoreOverlay, onDismiss = { viewModel.dismissRestoreOverlay() })
    }
}
