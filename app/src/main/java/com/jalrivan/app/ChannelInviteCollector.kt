/*
 * Handles invite strings from a pending-invite flow: each non-null value is cleared from the flow,
 * then parsed and verified. A valid invite goes into the dialog state so the user can confirm it,
 * and a bad one only raises a toast.
 */
package com.jalrivan.app

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalrivan.app.channels.ChannelInviteCodec
import kotlinx.coroutines.flow.MutableStateFlow

internal class ChannelInviteCollector(
    private val container: AppContainer,
    private val context: android.content.Context,
    private val channelConfirmDialog: MutableState<ChannelInviteCodec.Parsed?>,
    private val pendingChannelInvite: MutableStateFlow<String?>,
) : kotlinx.coroutines.flow.FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null) return
        // The invite is cleared before the identity check, so an invite that arrives with no
        // stored identity is dropped rather than kept for later.
        pendingChannelInvite.value = null
        if (!container.keyStore.hasIdentity()) return
        val parsed = ChannelInviteCodec.parse(value)
        if (parsed == null) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_invalid_link),
                Toast.LENGTH_LONG,
            ).show()
        } else if (!ChannelInviteCodec.verify(parsed)) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_link_expired),
                Toast.LENGTH_LONG,
            ).show()
        } else channelConfirmDialog.value = parsed
    }
}
