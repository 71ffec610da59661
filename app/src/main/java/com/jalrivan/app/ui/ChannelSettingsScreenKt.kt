/*
 * Compose screen that shows one channel's name and its admins, plus its subscribers when the
 * viewer is an admin, and lets admins replace the channel avatar. A LaunchedEffect keyed on
 * channelId loads the role and admins from the store on the IO dispatcher. Only for a CREATOR or
 * ADMIN role does it then collect subscribers from the relay. Tapping the title opens a media
 * picker, and the picked image goes to setChannelAvatar together with the current subscriber list,
 * followed by connection.pushAll and a snackbar. The avatarBusy flag is written on the main thread
 * and blocks a second pick while an upload runs.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.media.rememberMediaPicker
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Settings and detail screen for one channel. Admins get the admin title; other
 * subscribers get the channel details title.
 */
@Composable
fun ChannelSettingsScreen(
    container: AppContainer,
    connection: RelayConnection,
    channelId: String,
    initialName: String,
    initialAvatarPath: String?,
    initialKeyHex: String,
    onBack: () -> Unit,
    onOpenSubscriber: (subscriberPubKey: String, channelKeyHex: String, isAdmin: Boolean) -> Unit,
    onOpenContactDetail: (pubKey: String) -> Unit = {},
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Read-only delegate seeded once from initialName, so it keeps that value for as long as this
    // composition lives.
    val channelName by remember { mutableStateOf(initialName) }
    var isAdmin by remember { mutableStateOf(false) }
    var subscribers by remember { mutableStateOf<List<String>>(emptyList()) }
    var avatarBusy by remember { mutableStateOf(false) }
    val adminNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var admins by remember { mutableStateOf<List<String>>(emptyList()) }
    val subscriberNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // The viewer's role and the admins come from the store; subscribers, for admins only, from the
    // relay (empty after 10 seconds without an answer).
    LaunchedEffect(channelId) {
        // Any role outside the two listed strings leaves isAdmin false, which hides subscribers
        // and disables the avatar tap.
        isAdmin = withContext(Dispatchers.IO) { loadChannelRole(container, channelId) } in setOf("CREATOR", "ADMIN")
        admins = withContext(Dispatchers.IO) { container.channelStore.listAdmins(channelId) }
        // Runs after the role is known, so non-admins never query the relay. For example, if the
        // relay sends nothing for 10 000 ms, withTimeoutOrNull returns null and the list becomes
        // empty with no error shown.
        if (isAdmin) subscribers = withTimeoutOrNull(10_000) { collectSubsList(connection, channelId) } ?: emptyList()
    }

    // The upload coroutine runs on the composition's scope, so leaving the screen cancels it.
    val avatarPicker = rememberMediaPicker { picked: PickedMedia ->
        scope.launch(Dispatchers.IO) {
            // The flag is set before any work starts, so the title's click is disabled even while
            // setChannelAvatar is still encoding.
            withContext(Dispatchers.Main) { avatarBusy = true }
            try {
                // subscribers is read from state at call time, so the list is whatever the
                // LaunchedEffect has loaded so far. It is empty if the relay query is still
                // pending or has timed out.
                container.channels.setChannelAvatar(
                    ownerPubKey = container.identity.pubKey,
                    channelId = channelId,
                    channelKeyHex = initialKeyHex,
                    imageBytes = picked.bytes,
                    mimeType = picked.mime,
                    subscribers = subscribers,
                )
                // This is reached only when setChannelAvatar returns without throwing, so a failed
                // update is never pushed.
                connection.pushAll()
                withContext(Dispatchers.Main) {
                    snackbarHostState.showSnackbar(context.getString(R.string.channel_avatar_updated))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // A null exception message is formatted as an empty string.
                    snackbarHostState.showSnackbar(context.getString(R.string.channels_op_failed, e.message ?: ""))
                }
            } finally {
                // This runs on success and on failure alike, which re-enables the title tap and
                // hides the progress row.
                withContext(Dispatchers.Main) { avatarBusy = false }
            }
        }
    }

    // Display name: known name first, then the shared resolved-name cache, then the short key id.
    fun nameForAdmin(pubKey: String): String =
        adminNames[pubKey] ?: ResolvedNameCache.get(pubKey) ?: shortId(pubKey)

    // Uses the same fallback chain as nameForAdmin, but starts from the subscriber name map.
    fun nameForSubscriber(pubKey: String): String =
        subscriberNames[pubKey] ?: ResolvedNameCache.get(pubKey) ?: shortId(pubKey)

    Scaffold(
        topBar = {
            MeshTopBar(
                stringResource(if (isAdmin) R.string.channel_admin_title else R.string.channel_details_title),
                {
                    // The test tag lets UI tests locate the back button, which has no content
                    // description.
                    IconButton(onClick = onBack, modifier = Modifier.testTag("nav_back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            // The title also works as the avatar picker trigger, and it is clickable only for
            // admins while no upload is running.
            Text(
                text = channelName,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .clickable(enabled = isAdmin && !avatarBusy) { avatarPicker.launch() }
                    .padding(16.dp),
            )
            // While avatarBusy is true, a spinner row appears under the title.
            if (avatarBusy) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                    Text(stringResource(R.string.channel_avatar_encoding), style = MaterialTheme.typography.bodySmall)
                }
            }
            // Admins are listed before subscribers. Each row passes the viewer's own isAdmin, not
            // the tapped key's role, together with the channel key.
            admins.forEach { pubKey ->
                Text(
                    text = nameForAdmin(pubKey),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenSubscriber(pubKey, initialKeyHex, isAdmin) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // For non-admins this list stays empty, so they see only the admin rows. A key that is
            // in both lists is shown twice.
            subscribers.forEach { pubKey ->
                Text(
                    text = nameForSubscriber(pubKey),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenSubscriber(pubKey, initialKeyHex, isAdmin) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        }
    }
}
