/*
 * Registers a handle for a channel through the relay, passing the identity's key pair, then
 * updates Compose state and shows a snackbar on the main thread. handleRegistering is reset
 * whatever the outcome; only on success is the handle stored and mirrored into channelHandle.
 */
package com.jalrivan.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelHandleClient
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.HandleRelayApi
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerChannelHandle(
    relay: RelayConnection,
    h: String,
    channelId: String,
    identity: Identity,
    container: AppContainer,
    snackbarHostState: SnackbarHostState,
    context: Context,
    handleRegistering: MutableState<Boolean>,
    channelHandle: MutableState<String?>,
    handleInput: MutableState<String>,
) {
    // relay must also implement HandleRelayApi, or this cast throws ClassCastException.
    val client = ChannelHandleClient(relay as HandleRelayApi)
    val ok = client.register(
        handle = h,
        channelId = channelId,
        creatorPub = identity.identityKey.publicKeyBytes,
        creatorPriv = identity.identityKey.privateKeyBytes,
    )
    withContext(Dispatchers.Main) {
        handleRegistering.value = false
        if (ok) {
            container.channelHandleStore.put(channelId, h)
            channelHandle.value = h
            snackbarHostState.showSnackbar(context.getString(R.string.toast_handle_registered, h))
            // showSnackbar suspends until the snackbar is dismissed, so the input is cleared only
            // afterwards; on failure the typed text is kept for a retry.
            handleInput.value = ""
        } else {
            snackbarHostState.showSnackbar(context.getString(R.string.toast_handle_register_failed))
        }
    }
}
