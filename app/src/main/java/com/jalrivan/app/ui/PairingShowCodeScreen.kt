/*
 * Renders the source side of device pairing as a single composable that follows two flows: the
 * relay's connection state and the view model's source pairing state. Three effects run beside the
 * UI: one starts the source once the relay is connected and pairing is still idle, one runs a
 * local expiry countdown while a code is displayed, and one reports confirmation to the caller.
 * The body is one exhaustive branch over the pairing state, so each state shows its own text,
 * spinner or error.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.components.MeshTopBar

/**
 * Screen for the source device showing the pairing code to the target device.
 *
 * Starts the pairing source once the core relay connects. The back button
 * calls cancelSource() before leaving.
 */
@Composable
fun PairingShowCodeScreen(
    container: AppContainer,
    identity: Identity,
    viewModel: PairingViewModel,
    onBack: () -> Unit,
    onPairingComplete: () -> Unit = {}
) {
    // Get core relay connection for this identity
    val coreRelay = remember(identity) { container.coreRelay(identity) }

    // Observe pairing state and connection state
    val pairingState by viewModel.source.collectAsState()
    // The relay comes from a remember keyed on identity, so the same relay and its state flow are
    // kept across recompositions and replaced only when the identity changes.
    val connState by coreRelay.state.collectAsState()

    // Auto-begin source when core relay connects
    LaunchedEffect(connState, pairingState) {
        // Because the effect is keyed on both values, it re-checks every time either one changes.
        // The start therefore fires only on the step where the relay is connected while the source
        // is still Idle, and it does not fire again once the state has moved on.
        if (connState is com.jalrivan.app.network.ConnectionState.Connected && pairingState is PairingSourceState.Idle) {
            // The relay is passed in here, so the view model runs the source over the connection
            // this screen observed as connected.
            viewModel.startAsSource(coreRelay)
        }
    }

    // Countdown timer for session expiry
    var remainingSec by remember { mutableStateOf(300) }
    // The countdown restarts from 300 each time the pairing state changes to a WaitingForPeer
    // value. A state change also cancels the running loop, because the effect is keyed on that
    // state.
    LaunchedEffect(pairingState) {
        if (pairingState is PairingSourceState.WaitingForPeer) {
            remainingSec = 300
            // The loop reads the delegated state on each pass and stops when the counter hits
            // zero. Reaching zero only stops the displayed timer; nothing in this screen ends the
            // session at that point.
            while (remainingSec > 0 && pairingState is PairingSourceState.WaitingForPeer) {
                kotlinx.coroutines.delay(1000)
                // The timer ticks once per second of delay, so it tracks wall time only roughly.
                // For example, 300 ticks lead from 5:00 down to 0:00.
                remainingSec--
            }
        }
    }

    // Finish on confirmation
    LaunchedEffect(pairingState) {
        // The effect is keyed on the state, so onPairingComplete runs once per change into
        // Confirmed, not on every recomposition. The default callback does nothing.
        when (pairingState) {
            is PairingSourceState.Confirmed -> onPairingComplete()
            else -> {}
        }
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.pair_device_title),
                navigationIcon = {
                    IconButton(
                        onClick = {
                            viewModel.cancelSource()
                            onBack()
                        },
                        modifier = Modifier.testTag("nav_back")
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(24.dp)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The state is captured into a local val so the smart cast in each branch gives access
            // to fields such as code and reason.
            when (val state = pairingState) {
                is PairingSourceState.WaitingForPeer -> {
                    Text(
                        text = stringResource(R.string.pair_enter_this_code),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(24.dp))
                    // Pairing code
                    Box(
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 24.dp, vertical = 16.dp)
                    ) {
                        // The raw code from the state is passed through the view model's formatter
                        // before display. A monospace font keeps every character the same width.
                        Text(
                            text = PairingViewModel.formatCode(state.code),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 32.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.testTag("pairing_code_text")
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    // Countdown
                    val minutes = remainingSec / 60
                    // The remaining seconds are split into whole minutes and leftover seconds for
                    // the string resource. For example, 125 gives minutes 2 and seconds 5.
                    val seconds = remainingSec % 60
                    Text(
                        text = stringResource(R.string.pair_expires_mmss, minutes, seconds),
                        style = MaterialTheme.typography.bodySmall
                    )

                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.pair_waiting_device),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                is PairingSourceState.Transferring -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.pair_transferring))
                }
                is PairingSourceState.WaitingAck -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.pair_waiting_confirm))
                }
                is PairingSourceState.Confirmed -> {
                    Text(
                        text = stringResource(R.string.pair_device_paired),
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                is PairingSourceState.Wiped -> {
                    Text(
                        text = stringResource(R.string.pair_identity_wiped),
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                is PairingSourceState.Cancelled -> {
                    Text(stringResource(R.string.pair_cancelled))
                }
                is PairingSourceState.Error -> {
                    // Known reason strings map to their own localized messages. Any other reason
                    // falls through to the generic error text, with the raw reason passed as its
                    // argument.
                    val localizedError = when (state.reason) {
                        "target_gone" -> stringResource(R.string.err_pair_target_gone)
                        "pairing_unavailable" -> stringResource(R.string.err_pair_unavailable)
                        "not_initiator" -> stringResource(R.string.err_pair_not_initiator)
                        "missing_identity" -> stringResource(R.string.err_pair_missing_identity)
                        "peer_cancelled" -> stringResource(R.string.err_pair_peer_cancelled)
                        "invalid_session_id" -> stringResource(R.string.err_pair_invalid_session)
                        "internal_error" -> stringResource(R.string.err_pair_internal)
                        "already_exists" -> stringResource(R.string.err_pair_already)
                        else -> stringResource(R.string.toast_error_generic, state.reason)
                    }
                    Text(
                        text = localizedError,
                        color = MaterialTheme.colorScheme.error
                    )
                    Spacer(Modifier.height(16.dp))
                    // This button only calls onBack. Unlike the top bar's back button, it does not
                    // call cancelSource first.
                    Button(onClick = onBack) {
                        Text(stringResource(R.string.btn_back))
                    }
                }
                // Idle is the state before the first effect has started the source, so the screen
                // shows a spinner and waits for the relay connection.
                PairingSourceState.Idle -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.connecting_to_relay),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The weighted spacer takes up the leftover height of the full-size column, which
            // keeps the pairing note at the bottom whatever the state branch shows.
            Spacer(Modifier.weight(1f))

            Text(
                text = stringResource(R.string.pair_note),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        }
    }
}
