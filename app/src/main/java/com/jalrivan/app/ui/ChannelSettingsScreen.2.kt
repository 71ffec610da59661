package com.jalrivan.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.jalrivan.app.AppContainer
import com.jalrivan.app.JalriVanApp
import com.jalrivan.app.R
import com.jalrivan.app.media.rememberMediaPicker
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun ChannelSettingsScreen(
    channelId: String,
    container: AppContainer,
    relay: RelayConnection,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on relay, so a different relay gets a new orchestrator and the old one is not reused.
    val orchestrator = remember(relay) { container.newChannelOrchestrator(relay) }
    // Taken from the application context, so it does not hold this screen's context.
    val injectedContainer = remember(context) {
        (context.applicationContext as JalriVanApp).container
    }

    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var commentsEnabled by remember { mutableStateOf(false) }
    var admins by remember { mutableStateOf<List<String>>(emptyList()) }
    var avatarRef by remember { mutableStateOf<String?>(null) }
    var avatarUploading by remember { mutableStateOf(false) }
    var adminNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Null until loaded; also stays null for users who are not creator or admin.
    var subscribers by remember { mutableStateOf<List<String>?>(null) }
    var subscriberNames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var editName by remember { mutableStateOf("") }
    var editDescription by remember { mutableStateOf("") }
    var editInFlight by remember { mutableStateOf(false) }

    // Modal state.
    var confirmDelete by remember { mutableStateOf(false) }
    // Holds the id awaiting confirmation; null means the removal dialog is hidden.
    var pendingAdminRemoval by remember { mutableStateOf<String?>(null) }

    var editUserHandle by remember { mutableStateOf("") }
    var editUserHandleError by remember { mutableStateOf("") }
    var handleTaken by remember { mutableStateOf(false) }

    // Syntactic rule for channel handles, checked on the client before a round trip.
    val handleRegex = Regex("^[a-z0-9_]{3,32}$")
    var inviteLink by remember { mutableStateOf<String?>(null) }
    var myRole by remember { mutableStateOf("SUBSCRIBER") }

    // Recomputed from myRole on each recomposition, so it is false until the role read finishes.
    val isCreatorOrAdmin = myRole == "CREATOR" || myRole == "ADMIN"
    // Null while loading or after the fetch times out.
    var subscriberCount by remember { mutableStateOf<Int?>(null) }

    // Persisted channel handle (`@name`) read from local store.
    var channelHandle by remember { mutableStateOf(container.channelHandleStore.get(channelId)) }

    // Shared media picker invoked by the channel photo and camera actions.
    val channelAvatarPicker = rememberMediaPicker(context) { picked ->
        scope.launch {
            avatarUploading = true
            try {
                avatarRef = withContext(Dispatchers.IO) {
                    // Runs off the main thread; avatarRef is replaced only if the upload returns.
                    injectedContainer.newChannelOrchestrator(relay).uploadAvatar(context, picked)
                }
            } catch (e: Exception) {
                // Any exception shows the same generic message; avatarRef keeps its earlier value.
                snackbarHostState.showSnackbar(context.getString(R.string.channel_error_process_failed))
            } finally {
                // Cleared in finally, so the uploading state also ends when the upload throws.
                avatarUploading = false
            }
        }
    }

    // Fetch channel metadata.
    LaunchedEffect(channelId) {
        withContext(Dispatchers.IO) {
            name = container.channelStore.name(channelId) ?: ""
            description = container.channelStore.description(channelId) ?: ""
            commentsEnabled = container.channelStore.commentsEnabled(channelId)
            admins = container.channelStore.admins(channelId)
            avatarRef = container.channelStore.avatarRef(channelId)
        }
        // The invite link is read only after the metadata block has finished.
        withContext(Dispatchers.IO) {
            inviteLink = container.channelStore.inviteLink(channelId)
        }
    }
    // Determine role.
    LaunchedEffect(channelId) {
        // A null role from the store falls back to SUBSCRIBER, which hides creator/admin controls.
        myRole = withContext(Dispatchers.IO) {
            container.channelStore.role(channelId)
        } ?: "SUBSCRIBER"
    }
    // Fetch subscriber count, giving up after 10 seconds.
    LaunchedEffect(channelId) {
        // Null on timeout, so the count stays unknown rather than showing zero.
        subscriberCount = withTimeoutOrNull(10_000) {
            relay.subscriberCount(channelId)
        }
    }
    // Load admin display names.
    LaunchedEffect(admins) {
        // No lookup for an empty list; adminNames keeps whatever it held before.
        if (admins.isEmpty()) return@LaunchedEffect
        adminNames = resolveNames(admins, relay, container)
    }
    // Load subscriber list (creator/admin only).
    LaunchedEffect(channelId, isCreatorOrAdmin) {
        if (!isCreatorOrAdmin) return@LaunchedEffect
        // A timeout yields an empty list, so after loading subscribers is never null; null means
        // not loaded yet.
        val subs = withTimeoutOrNull(10_000) {
            relay.subscribers(channelId)
        } ?: emptyList()
        subscribers = subs
        subscriberNames = resolveNames(subs, relay, container)
    }

    Scaffold(
        topBar = {
            SettingsTopBar(
                isCreatorOrAdmin = isCreatorOrAdmin,
                onBack = onBack,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        SettingsBody(
            padding = padding,
            isCreatorOrAdmin = isCreatorOrAdmin,
            scope = scope,
            orchestrator = orchestrator,
            channelId = channelId,
            context = context,
            handleRegex = handleRegex,
            container = container,
            relay = relay,
            onDeleted = onDeleted,
            channelHandle = channelHandle,
            onChannelHandleChange = { channelHandle = it },
            subscriberCount = subscriberCount,
            channelName = name,
            onChannelNameChange = { name = it },
            avatarRef = avatarRef,
            onPickAvatar = channelAvatarPicker,
            avatarUploading = avatarUploading,
            channelDescription = description,
            onChannelDescriptionChange = { description = it },
            commentsEnabled = commentsEnabled,
            onCommentsEnabledChange = { commentsEnabled = it },
            snackbarHostState = snackbarHostState,
            inviteLink = inviteLink,
            onInviteLinkChange = { inviteLink = it },
            clipboard = clipboard,
            admins = admins,
            onAdminsChange = { admins = it },
            adminNames = adminNames,
            onPendingAdminRemoval = { pendingAdminRemoval = it },
            editName = editName,
            onEditNameChange = { editName = it },
            editDescription = editDescription,
            onEditDescriptionChange = { editDescription = it },
            editInFlight = editInFlight,
            onEditInFlightChange = { editInFlight = it },
            editUserHandle = editUserHandle,
            onEditUserHandleChange = { editUserHandle = it },
            editUserHandleError = editUserHandleError,
            onEditUserHandleErrorChange = { editUserHandleError = it },
            handleTaken = handleTaken,
            onHandleTakenChange = { handleTaken = it },
            subscribers = subscribers,
            subscriberNames = subscriberNames,
            myRole = myRole,
            onPendingDelete = { confirmDelete = true },
        )
    }

    // Local copy, so the confirm and text lambdas keep a non-null id even after
    // pendingAdminRemoval is reset to null on click.
    val adminToRemove = pendingAdminRemoval
    if (adminToRemove != null) {
        AlertDialog(
            onDismissRequest = { pendingAdminRemoval = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingAdminRemoval = null
                    scope.launch {
                        // Failure shows a snackbar and leaves the admin list unchanged.
                        try {
                            withContext(Dispatchers.IO) { orchestrator.removeAdmin(channelId, adminToRemove) }
                            // The admin is dropped locally only after the remote removal returns.
                            // The new list also restarts the admin-name effect.
                            admins = admins - adminToRemove
                        } catch (e: Exception) {
                            snackbarHostState.showSnackbar(
                                context.getString(R.string.channel_error_process_failed),
                            )
                        }
                    }
                }) { Text(stringResource(R.string.channel_remove_admin)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingAdminRemoval = null }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            title = { Text(stringResource(R.string.channel_remove_admin_title)) },
            text = { Text(adminNames[adminToRemove] ?: adminToRemove) },
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // onDeleted runs only after deleteChannel returns without throwing.
                        withContext(Dispatchers.IO) { orchestrator.deleteChannel(channelId) }
                        onDeleted()
                    }
                }) { Text(stringResource(R.string.channel_delete_channel)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            title = { Text(stringResource(R.string.channel_settings_delete_channel_dialog_title)) },
            text = { Text(stringResource(R.string.channel_settings_delete_channel_dialog_body)) },
        )
    }
}
