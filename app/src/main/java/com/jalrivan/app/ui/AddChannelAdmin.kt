/*
 * Turns admin input into a pubkey, then adds it to a channel's admin list. A base64url string is
 * accepted as is if it decodes to 32 bytes; any other input is treated as a username and looked up
 * on the relay. A valid key not already in the list is saved through the orchestrator on the IO
 * dispatcher. Each return path clears the adding flag.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Validates and adds a new admin pubkey to the channel state.
 * Accepts a raw 32-byte pubkey (base64url) or a username (@alice / alice).
 */
@Suppress("LongParameterList")
internal suspend fun addChannelAdmin(
    raw: String,
    context: Context,
    snackbarHostState: SnackbarHostState,
    relay: RelayConnection,
    newAdminError: MutableState<String>,
    addingAdmin: MutableState<Boolean>,
    admins: MutableState<List<String>>,
    orchestrator: ChannelOrchestrator,
    channelId: String,
    newAdminInput: MutableState<String>,
) {
    // A 32-byte key in unpadded base64url is 43 characters, so keys pass this check.
    val isBase64url = raw.matches(Regex("^[A-Za-z0-9_-]{42,}$"))
    val resolvedPubkey = when {
        isBase64url -> {
            val decoded = runCatching {
                Base64.getUrlDecoder().decode(raw)
            }.getOrNull()
            // The raw text is kept as the pubkey, not re-encoded; bad input is caught by
            // runCatching and gives null.
            if (decoded != null && decoded.size == 32) raw else null
        }
        else -> {
            val username = raw.trimStart('@')
            // Ask the relay for the user and wait for the first lookup result
            val rec = withTimeoutOrNull(8000L) {
                // The request is sent in onSubscription so a fast reply is not missed; a not-found
                // result or a timeout gives null.
                relay.events
                    .onSubscription { relay.sendLookupUser(username) }
                    .first { it is RelayEvent.LookupResultReceived }
                    .let { it as? RelayEvent.LookupResultReceived }
                    ?.takeIf { it.found }
                    ?.record
            }
            rec?.pubkey
        }
    }
    if (resolvedPubkey == null) {
        newAdminError.value = context.getString(R.string.channel_admin_add_not_found)
        addingAdmin.value = false
        return
    }
    // This is an exact string match.
    if (admins.value.contains(resolvedPubkey)) {
        newAdminError.value = context.getString(R.string.err_already_admin)
        addingAdmin.value = false
        return
    }
    val newAdmins = admins.value + resolvedPubkey
    val ok = withContext(Dispatchers.IO) {
        orchestrator.updateState(channelId) { it.copy(admins = newAdmins) }
    }
    addingAdmin.value = false
    if (ok) {
        // The shown list changes only after a successful save, so a failure leaves it as it was.
        admins.value = newAdmins
        newAdminInput.value = ""
    } else {
        // The adding flag is cleared first because showSnackbar suspends until the message is
        // dismissed.
        snackbarHostState.showSnackbar(context.getString(R.string.toast_admin_add_failed))
    }
}
