package com.jalrivan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrivan.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Label of the register button: shows a spinner while the proof of work is being solved.
@Composable
internal fun RowScope.solvePowOrRegisterLabel(solving: MutableState<Boolean>) {
    // Reading solving.value here makes the label recompose whenever the flag changes.
    if (solving.value) {
        CircularProgressIndicator(
            modifier = Modifier.padding(end = 8.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Text(stringResource(R.string.solving_pow))
    } else {
        Text(stringResource(R.string.register_handle))
    }
}

private fun setFlagTrue(flag: MutableState<Boolean>) {
    flag.value = true
}

private fun launchSolvePow(
    scope: kotlinx.coroutines.CoroutineScope,
    orchestrator: com.jalrivan.app.channels.ChannelOrchestrator,
    channelId: String,
    onUpdatedLocally: () -> Unit
) {
    // Solving runs on Dispatchers.IO so the main thread stays free to draw the spinner while the
    // work runs.
    scope.launch(Dispatchers.IO) {
        solvePowAndRegister(orchestrator, channelId, onUpdatedLocally)
    }
}

private fun clearPending(target: MutableState<String?>) {
    target.value = null
}

@Composable
private fun DemoteAdminBody(
    hex: String,
    existingNames: MutableState<Map<String, String>>
) {
    Text(
        stringResource(
            R.string.dialog_demote_admin_body,
            channelSettingsScreenNameForAdmin(existingNames, hex)
        )
    )
}

@Composable
private fun DemoteConfirmButton(
    hex: String,
    scope: kotlinx.coroutines.CoroutineScope,
    orchestrator: com.jalrivan.app.channels.ChannelOrchestrator,
    channelId: String,
    context: android.content.Context,
    adminSet: MutableState<List<String>>,
    pendingDemote: MutableState<String?>,
    snackbarHost: SnackbarHostState
) {
    TextButton(
        modifier = Modifier.testTag("channel_admin_demote_confirm"),
        onClick = {
            // Admin list without the demoted key; the dialog closes before the update runs.
            val updated = adminSet.value.toMutableList().apply { remove(hex) }
            pendingDemote.value = null
            scope.launch(Dispatchers.IO) {
                // updated is copied from adminSet when the button is tapped, so changes to
                // adminSet made before this coroutine runs are not in it. remove() drops only the
                // first matching key and leaves the list unchanged if hex is absent.
                removeAdminAndNotify(
                    orchestrator = orchestrator,
                    channelId = channelId,
                    updated = updated,
                    snackbarHost = snackbarHost,
                    context = context,
                    adminSet = adminSet
                )
            }
        },
    ) { Text(stringResource(R.string.action_demote)) }
}

@Composable
private fun ClearSelectionButton(pendingDemote: MutableState<String?>) {
    // Cancel only clears the pending key. The admin list is left as it was.
    TextButton(onClick = { clearPending(pendingDemote) }) {
        Text(stringResource(R.string.action_cancel))
    }
}

private fun setFlagFalse(flag: MutableState<Boolean>) {
    flag.value = false
}

@Composable
private fun DeleteConfirmButton(
    scope: kotlinx.coroutines.CoroutineScope,
    orchestrator: com.jalrivan.app.channels.ChannelOrchestrator,
    channelId: String,
    onDeleted: () -> Unit,
    confirmDelete: MutableState<Boolean>
) {
    TextButton(
        modifier = Modifier.testTag("channel_admin_delete_confirm"),
        onClick = {
            confirmDelete.value = false
            scope.launch(Dispatchers.IO) {
                // The confirm flag is cleared before the launch, so the dialog closes without
                // waiting for the deletion to finish.
                deleteChannelAdmin(orchestrator, channelId, onDeleted)
            }
        },
    ) { Text(stringResource(R.string.action_delete)) }
}

@Composable
private fun CancelButton(confirmDelete: MutableState<Boolean>) {
    // Cancel only resets the flag. Nothing is deleted.
    TextButton(onClick = { setFlagFalse(confirmDelete) }) {
        Text(stringResource(R.string.action_cancel))
    }
}
