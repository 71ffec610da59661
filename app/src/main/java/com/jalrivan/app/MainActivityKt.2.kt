package com.jalrivan.app

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.jalrivan.app.channels.ChannelInviteCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Invite dialog body: shortened channel id and inviter key. */
@Composable
private fun InviteDialogText(parsed: ChannelInviteCodec.Parsed) {
    // take(8) shows at most eight characters; shorter values are shown whole.
    Text(
        stringResource(R.string.dialog_channel_label, parsed.channelId.take(8)) + "\n" +
            stringResource(R.string.dialog_invited_by, parsed.inviterPub.take(8))
    )
}

@Composable
private fun InviteAcceptButton(
    parsed: ChannelInviteCodec.Parsed,
    container: AppContainer,
    context: Context,
    controller: NavHostController,
    state: MutableState<ChannelInviteCodec.Parsed?>,
) {
    // The pending invite is cleared before joining, so the dialog closes at once. The join runs in
    // a new IO scope not tied to this composition, so it keeps going after the button is gone.
    TextButton(
        onClick = {
            dismissInvite(state)
            CoroutineScope(Dispatchers.IO).launch {
                launchInviteJoin(container, context, parsed, controller)
            }
        },
    ) { Text(stringResource(R.string.dialog_join_channel)) }
}

@Composable
private fun DismissButton(state: MutableState<ChannelInviteCodec.Parsed?>) {
    // Cancel only clears the pending invite; nothing is joined.
    TextButton(onClick = { dismissInvite(state) }) {
        Text(stringResource(android.R.string.cancel))
    }
}

/** State accessors for the pending invite. */
private fun currentInvite(state: MutableState<ChannelInviteCodec.Parsed?>) = state.value

private fun dismissInvite(state: MutableState<ChannelInviteCodec.Parsed?>) {
    // Null means no invite is pending.
    state.value = null
}
