/*
 * Shows a channel's settings screen. Creators and admins get editable identity, invite link,
 * administrators, handle and subscriber tools; everyone else gets an unsubscribe button.
 * ChannelSettingsScreen owns every state holder and fills them from effects that read local stores
 * and query the relay. It passes the holders themselves to ChannelSettingsContent, which reads and
 * writes them directly. Click handlers such as onSaveClick, onAddClick and onConnectClick read the
 * inputs and then launch coroutines. The remove-admin and delete dialogs live in the screen and
 * open when the content sets the pending admin key or the delete flag.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.jalrivan.app.AppContainer
import com.jalrivan.app.JalriVanApp
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.media.rememberMediaPicker
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.ui.components.MeshAvatar
import com.jalrivan.app.ui.components.MeshBackIcon
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the first twelve characters and adds an ellipsis, so "0123456789abcdef" becomes
 * "0123456789ab…". A key of twelve characters or fewer is kept whole and still gets the ellipsis
 * appended.
 */
internal fun shortId(pubKey: String) = pubKey.take(12) + "…"

/**
 * Builds a key-to-name map by trying the saved contact name first, then a relay username lookup,
 * then shortId. Every distinct input key therefore gets an entry, and the map never holds a
 * missing or blank name.
 */
private suspend fun resolveNames(
    pubKeys: List<String>,
    relay: com.jalrivan.app.network.RelayConnection,
    container: AppContainer,
): Map<String, String> {
    // Returning early skips the disk read entirely when there is nothing to name, for example a
    // channel whose subscriber list came back empty.
    if (pubKeys.isEmpty()) return emptyMap()
    // Duplicates are dropped so each key is resolved once. With ["a","b","a"], two lookups run and
    // the result has two entries.
    val unique = pubKeys.distinct()
    // Contacts come off disk — read them once up front rather than
    // re-reading per member below.
    val contacts = withContext(Dispatchers.IO) {
        // associate keeps the last contact when two contacts share an identity key. The map is
        // built once and then only read by the concurrent lookups below.
        container.keyStore.loadContacts().associate { it.identityPubKey to it.displayName }
    }
    // Each key is resolved concurrently.
    return coroutineScope {
        // Each key gets its own async, and lookupUsername caps each relay wait at five seconds.
        // Ten unknown keys therefore take about as long as the slowest single lookup, not ten
        // times as long. An exception in one async cancels the others and propagates out of
        // coroutineScope.
        unique.map { pubKey ->
            async {
                // The elvis chain stops at the first non-null value, so a key with a contact name
                // never causes a relay request. A lookup that times out or finds no username falls
                // through to shortId.
                pubKey to (contacts[pubKey] ?: lookupUsername(pubKey, relay) ?: shortId(pubKey))
            }
        }.awaitAll().toMap()
    }
}

/**
 * Asks the relay for the username registered to a key and waits up to five seconds for the
 * matching reply. A timeout, a matching event of a different type, a null record or a blank
 * username all give null.
 */
internal suspend fun lookupUsername(
    pubKey: String,
    relay: com.jalrivan.app.network.RelayConnection,
): String? = withTimeoutOrNull(5000L) {
    // The request is sent only once the collector is subscribed, so the reply can't be missed.
    (relay.events
        .onSubscription { requestPubKeyLookup(relay, pubKey) }
        .first { event -> isMatchingLookupResult(event, pubKey) }
        as? RelayEvent.PubKeyLookupResultReceived)
        ?.record?.username
}?.takeIf { it.isNotBlank() }

/**
 * Entry composable of the screen: creates the state, starts the loading effects, lays out the
 * Scaffold and draws the two confirmation dialogs above it. Every holder is created with remember,
 * so it survives recomposition but is recreated when the screen is entered again.
 */
@Composable
fun ChannelSettingsScreen(
    channelId: String,
    container: AppContainer,
    relay: RelayConnection,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Tied to this composition. Coroutines launched from the buttons and dialogs are cancelled
    // when the screen leaves composition, which can interrupt an in-flight save or delete.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // One snackbar host is shared by the screen, the content and every callback that reports
    // success or failure.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on relay: a different RelayConnection gets a fresh orchestrator, while recompositions
    // with the same connection reuse the existing one.
    val orchestrator = remember(relay) { container.newChannelOrchestrator(relay) }
    // The container is taken from the Application object and used only for the avatar upload.
    // Keyed on context, so the lookup repeats only if the context changes.
    val injectedContainer = remember(context) {
        (context.applicationContext as JalriVanApp).container
    }

    // The holders themselves, not their values, are passed down. Writes made in
    // ChannelSettingsContent or the callbacks are therefore seen here, and writes made here are
    // seen there.
    val nameState = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    val commentsEnabledState = remember { mutableStateOf(false) }
    val adminsState = remember { mutableStateOf<List<String>>(emptyList()) }
    // The delegate reads the same holder. Reading admins in this function makes it recompose when
    // the list changes, which in turn restarts the admin-name effect keyed on it.
    var admins by adminsState
    val avatarRefState = remember { mutableStateOf<String?>(null) }
    val avatarUploadingState = remember { mutableStateOf(false) }
    val adminNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var adminNames by adminNamesState
    // null means the list has not arrived yet and drives the loading text. An empty list means it
    // arrived with no entries.
    val subscribersState = remember { mutableStateOf<List<String>?>(null) }
    var subscribers by subscribersState
    val subscriberNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var subscriberNames by subscriberNamesState
    val editNameState = remember { mutableStateOf("") }
    val editDescriptionState = remember { mutableStateOf("") }
    val editInFlightState = remember { mutableStateOf(false) }

    // Modal state.
    val confirmDeleteState = remember { mutableStateOf(false) }
    // Set true by the creator's delete button in the content and set false by every dialog button
    // and by dismissal.
    var confirmDelete by confirmDeleteState
    val pendingAdminRemovalState = remember { mutableStateOf<String?>(null) }
    // Key of the admin awaiting removal confirmation. A non-null value opens the remove dialog,
    // and clearing it closes the dialog.
    var pendingAdminRemoval by pendingAdminRemovalState

    val editUserHandleState = remember { mutableStateOf("") }
    val editUserHandleErrorState = remember { mutableStateOf("") }
    val handleTakenState = remember { mutableStateOf(false) }

    // Syntactic rule for channel handles, checked on the client before a round trip.
    val handleRegex = Regex("^[a-z0-9_]{3,32}$")
    // Stays null until generateInviteLink writes it. While null, the invite section shows the
    // creating message instead of the link and its buttons.
    val inviteLinkState = remember { mutableStateOf<String?>(null) }
    // Starts as SUBSCRIBER, so the admin tools stay hidden until the role effect reports a higher
    // role.
    val myRoleState = remember { mutableStateOf("SUBSCRIBER") }
    var myRole by myRoleState

    // Recomputed on every recomposition from myRole. Only the exact strings CREATOR and ADMIN
    // unlock the admin tools; any other value, including an unrecognised one, is treated as a
    // subscriber.
    val isCreatorOrAdmin = myRole == "CREATOR" || myRole == "ADMIN"
    // null until the relay answers. While null, the header shows the subscribers label with no
    // number.
    val subscriberCountState = remember { mutableStateOf<Int?>(null) }
    var subscriberCount by subscriberCountState

    // Persisted channel handle (`@name`) read from local store.
    val channelHandleState = remember { mutableStateOf(container.channelHandleStore.get(channelId)) }

    // Shared media picker invoked by the channel photo and camera actions.
    val channelAvatarPicker = rememberMediaPicker(context) { picked ->
        // Runs off the main thread; avatarRef is replaced only if the upload returns, and the
        // uploading state also ends when the upload throws.
        scope.launch(Dispatchers.IO) {
            uploadPickedAvatar(picked, context, injectedContainer, relay, avatarUploadingState, snackbarHostState, avatarRefState)
        }
    }

    // Fetch channel metadata.
    LaunchedEffect(channelId) {
        // Keyed on channelId, so a different channel cancels and restarts it. The two IO blocks
        // run one after the other in one coroutine, so the invite link is generated only after
        // loadChannelSettings has returned.
        withContext(Dispatchers.IO) {
            loadChannelSettings(container, channelId, nameState, descriptionState, commentsEnabledState, adminsState, avatarRefState)
        }
        withContext(Dispatchers.IO) {
            generateInviteLink(container, channelId, inviteLinkState)
        }
    }
    // Determine role.
    LaunchedEffect(channelId) {
        // The IO read runs off the main thread. A null role falls back to SUBSCRIBER, which keeps
        // the admin tools hidden.
        myRole = withContext(Dispatchers.IO) {
            loadChannelRole(container, channelId)
        } ?: "SUBSCRIBER"
    }
    // Fetch subscriber count, giving up after 10 seconds.
    LaunchedEffect(channelId) {
        // On timeout, withTimeoutOrNull gives null, so the header shows the label without a number
        // rather than a guessed zero.
        subscriberCount = withTimeoutOrNull(10_000) {
            collectSubsCount(relay, channelId)
        }
    }
    // Load admin display names.
    LaunchedEffect(admins) {
        // The effect first runs with the initial empty list and returns at once, leaving any
        // earlier names in place. It reruns whenever the list changes to a different value.
        if (admins.isEmpty()) return@LaunchedEffect
        // Effect keys compare by equality, so writing an equal list does not repeat the lookup,
        // while adding or removing an admin does.
        adminNames = resolveNames(admins, relay, container)
    }
    // Load subscriber list (creator/admin only).
    LaunchedEffect(channelId, isCreatorOrAdmin) {
        if (!isCreatorOrAdmin) return@LaunchedEffect
        val subs = withTimeoutOrNull(10_000) {
            collectSubsList(relay, channelId)
        } ?: emptyList()
        // The list is published before names are resolved. Rows first show raw keys and switch to
        // display names once resolveNames returns.
        subscribers = subs
        subscriberNames = resolveNames(subs, relay, container)
    }

    // The Scaffold's inner padding is passed through so the content column clears the top bar and
    // snackbar area.
    Scaffold(
        topBar = {
            SettingsTopBar(
                isCreatorOrAdmin = isCreatorOrAdmin,
                onBack = onBack,
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        ChannelSettingsContent(
            showAdminTools = isCreatorOrAdmin,
            sc = scope,
            orchestrator = orchestrator,
            channelId = channelId,
            context = context,
            handleRe = handleRegex,
            container = container,
            connection = relay,
            onLeaveChannel = onDeleted,
            lHandle = channelHandleState,
            lSubs = subscriberCountState,
            lAdminName = nameState,
            lAdminAvatar = avatarRefState,
            onPickAdminAvatar = channelAvatarPicker,
            lAvatarBusy = avatarUploadingState,
            lAdminDesc = descriptionState,
            lComments = commentsEnabledState,
            snackbarHostState = snackbarHostState,
            lInviteLink = inviteLinkState,
            clipboard = clipboard,
            lAdminIds = adminsState,
            lAdminNames = adminNamesState,
            lDemoteTarget = pendingAdminRemovalState,
            // The add-admin input, its error and its busy flag.
            lAdminAddInput = editNameState,
            lAdminAddError = editDescriptionState,
            lAdminAddBusy = editInFlightState,
            // The handle input, its error and its busy flag.
            lAdminHandle = editUserHandleState,
            lAdminHandleError = editUserHandleErrorState,
            lAdminHandleBusy = handleTakenState,
            lAdminSubsList = subscribersState,
            lAdminSubsNames = subscriberNamesState,
            myRole = myRoleState,
            lDeleteDialog = confirmDeleteState,
            padding = padding,
        )
    }

    // Copied into a local val so the non-null smart cast holds inside the dialog lambdas below.
    val adminToRemove = pendingAdminRemoval
    if (adminToRemove != null) {
        // Dismissing and cancelling only clear the pending key. Only the confirm button sends a
        // changed admin list.
        AlertDialog(
            onDismissRequest = { pendingAdminRemoval = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingAdminRemoval = null
                    scope.launch {
                        // The pending key is cleared before launching, so the dialog closes
                        // immediately whatever the outcome of the update.
                        try {
                            // The admin is dropped locally only after the relay accepts the new
                            // state. The new list also restarts the admin-name effect.
                            withContext(Dispatchers.IO) {
                                // `admins - adminToRemove` drops the first occurrence of that key
                                // from the list as read at click time. For example, [A, B, C] with
                                // B removed sends [A, C].
                                updateAdmins(orchestrator, channelId, admins - adminToRemove, snackbarHostState, context, adminsState)
                            }
                        } catch (e: Exception) {
                            // Any exception thrown by updateAdmins lands here and becomes the
                            // generic failure snackbar, shown on the scope's own dispatcher after
                            // withContext has returned.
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

    // The delete dialog is reachable only from the delete button, which the content shows only
    // when myRole is CREATOR.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    scope.launch {
                        // onDeleted runs only once the relay has acknowledged the delete; a
                        // refusal, a timeout or an exception shows a snackbar instead.
                        val deleted = try {
                            // deleteChannel's Boolean result decides the outcome. A false result
                            // and a thrown exception are handled the same way below.
                            withContext(Dispatchers.IO) { orchestrator.deleteChannel(channelId) }
                        } catch (e: Exception) {
                            false
                        }
                        if (!deleted) {
                            snackbarHostState.showSnackbar(
                                context.getString(R.string.channel_error_process_failed),
                            )
                            return@launch
                        }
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

// Scaffold content of the channel settings screen: handle, subscriber count, the admin-only
// tools (identity, invite, administrators, handle, subscribers, delete) and the unsubscribe button.
@Composable
fun ChannelSettingsContent(
    showAdminTools: Boolean,
    sc: kotlinx.coroutines.CoroutineScope,
    orchestrator: ChannelOrchestrator,
    channelId: String,
    context: Context,
    handleRe: Regex,
    container: com.jalrivan.app.AppContainer,
    connection: RelayConnection,
    onLeaveChannel: () -> Unit,
    lHandle: MutableState<String?>,
    lSubs: MutableState<Int?>,
    lAdminName: MutableState<String>,
    lAdminAvatar: MutableState<String?>,
    onPickAdminAvatar: () -> Unit,
    lAvatarBusy: MutableState<Boolean>,
    lAdminDesc: MutableState<String>,
    lComments: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    lInviteLink: MutableState<String?>,
    clipboard: androidx.compose.ui.platform.ClipboardManager,
    lAdminIds: MutableState<List<String>>,
    lAdminNames: MutableState<Map<String, String>>,
    lDemoteTarget: MutableState<String?>,
    lAdminAddInput: MutableState<String>,
    lAdminAddError: MutableState<String>,
    lAdminAddBusy: MutableState<Boolean>,
    lAdminHandle: MutableState<String>,
    lAdminHandleError: MutableState<String>,
    lAdminHandleBusy: MutableState<Boolean>,
    lAdminSubsList: MutableState<List<String>?>,
    lAdminSubsNames: MutableState<Map<String, String>>,
    myRole: MutableState<String>,
    lDeleteDialog: MutableState<Boolean>,
    padding: androidx.compose.foundation.layout.PaddingValues,
) {
                // One scrolling column. imePadding reserves room for the keyboard, so fields near
                // the bottom can still be scrolled into view. The inner 16 dp padding applies
                // inside the scrolled area.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                        .testTag("channel_settings_screen")
                ) {
                    // The handle line and its spacer appear only when the local store holds a
                    // handle for this channel.
                    lHandle.value?.let { h ->
                        Text(
                            text = "@$h",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.testTag("channel_details_handle"),
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // With a count of 42 this gives " · 42", appended to the subscribers label. A
                    // null count leaves the label on its own.
                    val subsStr = lSubs.value?.let { " · $it" } ?: ""
                    Text(
                        text = "${stringResource(R.string.channel_subscribers)}$subsStr",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.testTag("channel_details_subcount"),
                    )
                    Spacer(Modifier.height(12.dp))
                // This block, ending after the delete button, renders only for creators and
                // admins. The unsubscribe block below renders only for everyone else, so exactly
                // one of the two is drawn.
                if (showAdminTools) {
                    // Edits change only the local holder. Nothing reaches the relay until Save is
                    // pressed.
                    OutlinedTextField(
                        value = lAdminName.value,
                        onValueChange = { lAdminName.value = it },
                        label = { Text(stringResource(R.string.channel_admin_name_label)) },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("channel_admin_name"),
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ChannelAvatar(
                            avatarUri = lAdminAvatar.value,
                            size = 56.dp,
                            name = lAdminName.value,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            // Disabled while an upload is running, so a new pick cannot be started
                            // from here until the current upload ends.
                            TextButton(
                                onClick = { onPickAdminAvatar() },
                                enabled = !lAvatarBusy.value,
                                modifier = Modifier.testTag("channel_admin_avatar_upload"),
                            ) {
                                // The uploading label takes precedence. Otherwise the label
                                // depends on whether an avatar reference is currently set.
                                Text(
                                    stringResource(
                                        if (lAvatarBusy.value) R.string.channel_avatar_uploading
                                        else if (lAdminAvatar.value == null) R.string.channel_avatar_upload
                                        else R.string.channel_avatar_change
                                    ),
                                )
                            }
                            // The remove button only clears the local reference. onSaveClick reads
                            // this holder at click time, so the removal is sent only if Save is
                            // pressed afterwards.
                            if (lAdminAvatar.value != null) {
                                TextButton(
                                    onClick = { lAdminAvatar.value = null },
                                    modifier = Modifier.testTag("channel_admin_avatar_remove"),
                                ) {
                                    Text(stringResource(R.string.channel_avatar_remove))
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Grows from three to eight lines with a 96 dp minimum height, so a short
                    // description still gets a roomy field.
                    OutlinedTextField(
                        value = lAdminDesc.value,
                        onValueChange = { lAdminDesc.value = it },
                        label = { Text(stringResource(R.string.channel_admin_desc_label)) },
                        minLines = 3,
                        maxLines = 8,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 96.dp)
                            .testTag("channel_admin_description"),
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            stringResource(R.string.comments),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // This flag is later passed to onSaveClick, where it arrives under the
                        // parameter name publicState.
                        Switch(
                            checked = lComments.value,
                            onCheckedChange = { lComments.value = it },
                            modifier = Modifier.testTag("channel_admin_comments_switch"),
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Sends the name, description, comments flag and avatar reference exactly as
                    // they stand at the moment of the click.
                    Button(
                        onClick = {
                            onSaveClick(sc, lAdminName, lAdminDesc, lComments, lAdminAvatar, orchestrator, channelId, snackbarHostState, context)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("channel_admin_save")
                    ) {
                        Text(stringResource(R.string.save))
                    }

                    Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.channel_invite_title), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // Read once into a local, so the text, share and copy actions all use the same
                    // non-null string in this composition.
                    val link = lInviteLink.value
                    if (link == null) {
                        Text(
                            stringResource(R.string.channel_invite_creating),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.testTag("channel_invite_loading"),
                        )
                    } else {
                        SelectionContainer {
                            Text(link)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // ACTION_SEND with plain text opens the system chooser. The null
                            // chooser title leaves the heading to the system.
                            Button(
                                onClick = {
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, link)
                                    }
                                    context.startActivity(Intent.createChooser(send, null))
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("channel_invite_share_button"),
                            ) {
                                Text(stringResource(R.string.channel_invite_share))
                            }
                            Spacer(Modifier.width(8.dp))
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(link))
                                    sc.launch {
                                        snackbarHostState.showSnackbar(context.getString(R.string.channel_invite_copied))
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("channel_invite_copy_button"),
                            ) {
                                Text(stringResource(R.string.channel_invite_copy))
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.administrators), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    val admins = lAdminIds.value
                    // With a single admin, every demote button is disabled, so this screen cannot
                    // empty the admin list. With two or more admins, any one of them can be
                    // picked.
                    val canRemove = admins.size > 1
                    admins.forEach { fp ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        ) {
                            // Falls back to the raw key until resolveNames has produced a name for
                            // it.
                            MeshAvatar(displayName = lAdminNames.value[fp] ?: fp, pubKey = fp, size = 36.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = lAdminNames.value[fp] ?: fp,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            // Only records the target key. The confirmation dialog in
                            // ChannelSettingsScreen performs the removal. The test tag carries the
                            // key's first eight characters.
                            TextButton(
                                onClick = {
                                    lDemoteTarget.value = fp
                                },
                                enabled = canRemove,
                                modifier = Modifier.testTag("channel_admin_demote_${fp.take(8)}"),
                            ) { Text(stringResource(R.string.demote)) }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.add_admin), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Typing clears any shown error, so a stale message disappears on the
                        // first change. The field is locked while an add is in flight.
                        OutlinedTextField(
                            value = lAdminAddInput.value,
                            onValueChange = {
                                lAdminAddInput.value = it
                                if (lAdminAddError.value.isNotEmpty()) lAdminAddError.value = ""
                            },
                            label = { Text(stringResource(R.string.channel_admin_add_hint)) },
                            singleLine = true,
                            enabled = !lAdminAddBusy.value,
                            isError = lAdminAddError.value.isNotEmpty(),
                            supportingText = if (lAdminAddError.value.isNotEmpty()) {
                                { Text(lAdminAddError.value) }
                            } else null,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("channel_admin_add_input"),
                        )
                        // Disabled while busy, so this button cannot start a second add while one
                        // is running.
                        TextButton(
                            enabled = !lAdminAddBusy.value,
                            onClick = {
                                onAddClick(sc, lAdminAddInput, lAdminAddBusy, lAdminAddError, context, snackbarHostState, connection, lAdminIds, orchestrator, channelId)
                            },
                            modifier = Modifier.testTag("channel_admin_add_button"),
                        ) {
                            Text(stringResource(if (lAdminAddBusy.value) R.string.add_admin_busy else R.string.add_admin_button))
                        }
                    }

                    Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.channel_handle_section), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.channel_handle_explainer),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Input is lowercased on every keystroke, so "MyChan" is stored as "mychan"
                    // and can then satisfy the lowercase-only handle rule checked in
                    // onConnectClick.
                    OutlinedTextField(
                        value = lAdminHandle.value,
                        onValueChange = {
                            lAdminHandle.value = it.lowercase()
                            if (lAdminHandleError.value.isNotEmpty()) lAdminHandleError.value = ""
                        },
                        label = { Text("@handle") },
                        singleLine = true,
                        enabled = !lAdminHandleBusy.value,
                        isError = lAdminHandleError.value.isNotEmpty(),
                        supportingText = if (lAdminHandleError.value.isNotEmpty()) {
                            { Text(lAdminHandleError.value) }
                        } else null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("channel_admin_handle_input"),
                    )
                    Spacer(Modifier.height(8.dp))
                    // onConnectClick validates the input and, only when it passes, sets the busy
                    // flag that disables this button and the field above.
                    Button(
                        enabled = !lAdminHandleBusy.value,
                        onClick = {
                            onConnectClick(handleRe, context, container, sc, lAdminHandle, lAdminHandleError, lAdminHandleBusy, connection, channelId, snackbarHostState, lHandle)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("channel_admin_register_handle"),
                    ) {
                        // While busy, the claiming label replaces the claim label, so the user can
                        // see the registration is still running.
                        val label = when {
                            lAdminHandleBusy.value -> stringResource(R.string.signup_claiming)
                            else -> stringResource(R.string.channel_handle_claim)
                        }
                        Text(label)
                    }

                    Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
                    // The number here is the size of the loaded list, not the separate count from
                    // the relay. A null list leaves the number off.
                    Text(
                        text = "${stringResource(R.string.channel_subscribers)}${lAdminSubsList.value?.size?.let { " · $it" } ?: ""}",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.testTag("channel_admin_subscribers_heading"),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Three cases: null means still loading, empty means loaded with no
                    // subscribers, and otherwise one row per key showing the resolved name or the
                    // raw key.
                    when (val list = lAdminSubsList.value) {
                        null -> Text(
                            stringResource(R.string.loading),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        else -> if (list.isEmpty()) {
                            Text(
                                stringResource(R.string.channel_no_subscribers),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            list.forEach { subFp ->
                                val displayName = lAdminSubsNames.value[subFp]
                                Text(
                                    text = displayName ?: subFp,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))

                    // Only the channel creator gets the delete button.
                    val role = myRole.value
                    // ADMIN users see every other admin tool but not this button.
                    if (role == "CREATOR") {
                        Button(
                            onClick = { lDeleteDialog.value = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("channel_admin_delete"),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                        ) {
                            Text(stringResource(R.string.delete_channel))
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
                if (!showAdminTools) {
                    // runCatching turns any exception from unsubscribe into the failure branch,
                    // and its return value is ignored. Both branches switch to the main dispatcher
                    // because they call the navigation callback or show a snackbar.
                    Button(
                        onClick = {
                            sc.launch(Dispatchers.IO) {
                                // onLeaveChannel runs only when unsubscribe succeeds; a failure
                                // shows a snackbar and the screen stays open.
                                if (runCatching { orchestrator.unsubscribe(channelId) }.isSuccess) {
                                    withContext(Dispatchers.Main) { onLeaveChannel() }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        snackbarHostState.showSnackbar(
                                            context.getString(R.string.channel_error_process_failed),
                                        )
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("channel_unsubscribe_button"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                    ) {
                        Text(stringResource(R.string.channel_unsubscribe_heading))
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
}

// Callbacks and small composables of the channel settings screen:
// the avatar, description, visibility, invite link, add and handle-connect actions.

internal fun onNameChange(nameState: MutableState<String>, it: String) {
    // Routes a name edit to its setter. The wrappers below do the same for their own holders.
    setName(nameState, it)
}

internal fun onPickAvatarClick(onPickAvatar: () -> Unit) {
    onPickAvatar()
}

/**
 * Picks the avatar button text: the uploading label wins; otherwise replace is shown when an
 * avatar reference exists and upload when it does not.
 */
@Composable
internal fun RowScope.AvatarButtonLabel(
    avatarUploadingState: MutableState<Boolean>,
    avatarUriState: MutableState<String?>
) {
    val label = if (isAvatarUploading(avatarUploadingState)) {
        stringResource(R.string.avatar_uploading)
    } else if (getAvatarUri(avatarUriState) != null) {
        stringResource(R.string.avatar_replace)
    } else {
        stringResource(R.string.avatar_upload)
    }
    Text(label)
}

internal fun onRemoveAvatar(avatarUriState: MutableState<String?>) {
    // Clears only the local holder; whatever reads it later decides whether the removal goes
    // anywhere.
    setAvatarUri(avatarUriState, null)
}

internal fun onDescriptionChange(descriptionState: MutableState<String>, it: String) {
    setDescription(descriptionState, it)
}

/**
 * Writes whichever Boolean holder the caller passes. The content screen's comments flag travels
 * under this name too.
 */
internal fun onPublicChange(publicState: MutableState<Boolean>, value: Boolean) {
    setPublic(publicState, value)
}

/**
 * Reads every field on the calling thread before launching, so edits made after the click do not
 * change what is saved. The save itself runs on the IO dispatcher.
 */
internal fun onSaveClick(
    scope: CoroutineScope,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    publicState: MutableState<Boolean>,
    avatarUriState: MutableState<String?>,
    orchestrator: ChannelOrchestrator,
    channelId: String,
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    val name = getName(nameState)
    val description = getDescription(descriptionState)
    val publicChannel = isPublic(publicState)
    val avatarUri = getAvatarUri(avatarUriState)
    scope.launch(Dispatchers.IO) {
        // The snackbar host and context go along with the values, so saveChannelSettings can
        // report its own result.
        saveChannelSettings(orchestrator, channelId, name, description, avatarUri, publicChannel, snackbarHostState, context)
    }
}

@Composable
internal fun InviteLinkText(inviteLink: String) {
    Text(
        text = inviteLink,
        modifier = Modifier.fillMaxWidth().testTag("channel_invite_link_text"),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Same plain-text share as the invite button in the content, but with a chooser title taken from
 * resources.
 */
internal fun shareInviteLink(context: Context, inviteLink: String) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_TEXT, inviteLink)
    context.startActivity(
        Intent.createChooser(intent, context.getString(R.string.channel_invite_share_chooser))
    )
}

internal fun copyInviteLink(
    clipboard: ClipboardManager,
    inviteLink: String,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    // The clipboard is written synchronously first, and only then is the confirmation shown in a
    // coroutine, since showing it suspends.
    clipboard.setText(AnnotatedString(inviteLink))
    scope.launch {
        showInviteCopied(snackbarHostState, context)
    }
}

internal fun onAddInputSelected(value: String, addInputState: MutableState<String>) {
    setAddInput(addInputState, value)
}

internal fun onInviteInputChange(
    inviteInputState: MutableState<String>,
    inviteMessageState: MutableState<String>,
    it: String
) {
    // Clearing the message on every change makes an old error vanish as soon as the user types.
    setInviteInput(inviteInputState, it)
    setInviteMessage(inviteMessageState, "")
}

@Composable
internal fun InviteMessageText(inviteMessageState: MutableState<String>) {
    Text(getInviteMessage(inviteMessageState))
}

/**
 * Trims the input and ignores a blank one. Otherwise it marks the add as busy, clears the message
 * and launches addChannelAdmin with every holder it needs to update.
 */
internal fun onAddClick(
    scope: CoroutineScope,
    inviteInputState: MutableState<String>,
    addingState: MutableState<Boolean>,
    inviteMessageState: MutableState<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    connection: RelayConnection,
    membersState: MutableState<List<String>>,
    orchestrator: ChannelOrchestrator,
    channelId: String
) {
    val input = getInviteInput(inviteInputState).trim()
    // An empty or all-space input returns before the busy flag is set, so the button stays enabled
    // and nothing is sent.
    if (input.isEmpty()) {
        return
    }
    // Set in the click handler before the launch, so the field and button are disabled from the
    // next recomposition on.
    setAdding(addingState, true)
    setInviteMessage(inviteMessageState, "")
    scope.launch {
        // onAddClick never clears the busy flag itself. The holder is handed to addChannelAdmin
        // together with the input, message and admin list.
        addChannelAdmin(
            input, context, snackbarHostState, connection, inviteMessageState,
            addingState, membersState, orchestrator, channelId, inviteInputState
        )
    }
}

@Composable
internal fun RowScope.AddButtonContent(addingState: MutableState<Boolean>) {
    // A 16 dp spinner replaces the label while an add is in flight.
    if (isAdding(addingState)) {
        CircularProgressIndicator(modifier = Modifier.width(16.dp), strokeWidth = 2.dp)
    } else {
        Text(stringResource(R.string.add))
    }
}

internal fun onHandleInputChange(
    handleInputState: MutableState<String>,
    handleMessageState: MutableState<String>,
    it: String
) {
    setHandleInput(handleInputState, it)
    setHandleMessage(handleMessageState, "")
}

@Composable
internal fun HandleMessageText(handleMessageState: MutableState<String>) {
    Text(getHandleMessage(handleMessageState))
}

/**
 * Checks the trimmed handle against the regex, then requires a stored identity. Only when both
 * pass does it set the busy flag and launch registerChannelHandle.
 */
internal fun onConnectClick(
    regex: Regex,
    context: Context,
    container: AppContainer,
    scope: CoroutineScope,
    handleInputState: MutableState<String>,
    handleMessageState: MutableState<String>,
    connectingState: MutableState<Boolean>,
    connection: RelayConnection,
    channelId: String,
    snackbarHostState: SnackbarHostState,
    resultState: MutableState<String?>
) {
    val handle = getHandleInput(handleInputState).trim()
    // With the screen's rule ^[a-z0-9_]{3,32}$, "my_chan" passes, "ab" fails on length and
    // "my-chan" fails on the hyphen. A failure shows the format error and sends nothing.
    if (!regex.matches(handle)) {
        setHandleMessage(handleMessageState, context.getString(R.string.err_handle_format))
        return
    }
    // loadIdentity runs here on the click's thread, before any coroutine starts.
    val identity = container.keyStore.loadIdentity()
    // Without an identity, no registration is attempted, the busy flag stays false and the no-keys
    // error is shown under the field.
    if (identity == null) {
        setHandleMessage(handleMessageState, context.getString(R.string.err_no_keys))
        return
    }
    setConnecting(connectingState, true)
    // Runs on the Default dispatcher. registerChannelHandle receives the busy flag, the holder for
    // the resulting handle and the input holder, alongside the connection and identity.
    scope.launch(Dispatchers.Default) {
        registerChannelHandle(
            connection, handle, channelId, identity, container, snackbarHostState,
            context, connectingState, resultState, handleInputState
        )
    }
}

// Label of the register button: shows a spinner while the proof of work is being solved.
@Composable
internal fun RowScope.solvePowOrRegisterLabel(solving: MutableState<Boolean>) {
    // The spinner sits before the text in the button's row, with 8 dp of end padding, and takes
    // the on-primary colour to match the label.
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

/**
 * Starts solvePowAndRegister on the IO dispatcher. onUpdatedLocally is called only if the relay
 * accepted the handle.
 */
private fun launchSolvePow(
    scope: kotlinx.coroutines.CoroutineScope,
    orchestrator: com.jalrivan.app.channels.ChannelOrchestrator,
    channelId: String,
    handle: String,
    onUpdatedLocally: () -> Unit
) {
    scope.launch(Dispatchers.IO) {
        solvePowAndRegister(orchestrator, channelId, handle, onUpdatedLocally)
    }
}

private fun clearPending(target: MutableState<String?>) {
    target.value = null
}

/**
 * Dialog body naming the admin by known name, cached name or short key, in that order.
 */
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
    // Builds the new list from the holder's current value. toMutableList copies it and remove
    // drops only the first match, so [A, B] with B removed becomes [A]. The pending target is
    // cleared before the update runs on IO.
    TextButton(
        modifier = Modifier.testTag("channel_admin_demote_confirm"),
        onClick = {
            // Admin list without the demoted key; the dialog closes before the update runs.
            val updated = adminSet.value.toMutableList().apply { remove(hex) }
            pendingDemote.value = null
            scope.launch(Dispatchers.IO) {
                updateAdmins(
                    orchestrator = orchestrator,
                    channelId = channelId,
                    newAdmins = updated,
                    snackbarHostState = snackbarHost,
                    context = context,
                    adminsState = adminSet
                )
            }
        },
    ) { Text(stringResource(R.string.action_demote)) }
}

@Composable
private fun ClearSelectionButton(pendingDemote: MutableState<String?>) {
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
    // Closes the dialog before starting the delete on the IO dispatcher. What happens after
    // success or failure is left to deleteChannelAction.
    TextButton(
        modifier = Modifier.testTag("channel_admin_delete_confirm"),
        onClick = {
            confirmDelete.value = false
            scope.launch(Dispatchers.IO) {
                deleteChannelAction(orchestrator, channelId, onDeleted)
            }
        },
    ) { Text(stringResource(R.string.action_delete)) }
}

@Composable
private fun CancelButton(confirmDelete: MutableState<Boolean>) {
    // Only closes the dialog; no delete is attempted.
    TextButton(onClick = { setFlagFalse(confirmDelete) }) {
        Text(stringResource(R.string.action_cancel))
    }
}

@Composable
private fun SettingsTopBar(isCreatorOrAdmin: Boolean, onBack: () -> Unit) {
    // Creators and admins get the admin title; other subscribers get the channel details title.
    MeshTopBar(
        title = stringResource(if (isCreatorOrAdmin) R.string.channel_admin_title else R.string.channel_details_title),
        navigationIcon = {
            IconButton(onClick = onBack, modifier = Modifier.testTag("nav_back")) { MeshBackIcon() }
        },
    )
}

// Readers and writers of the screen's state holders, used by the callbacks above.
private fun getName(nameState: MutableState<String>): String = nameState.value
private fun setName(nameState: MutableState<String>, value: String) { nameState.value = value }
private fun getDescription(descriptionState: MutableState<String>): String = descriptionState.value
private fun setDescription(descriptionState: MutableState<String>, value: String) { descriptionState.value = value }
/**
 * isPublic and setPublic work on whatever Boolean holder is passed. onSaveClick uses isPublic to
 * read the comments flag it receives.
 */
private fun isPublic(publicState: MutableState<Boolean>): Boolean = publicState.value
private fun setPublic(publicState: MutableState<Boolean>, value: Boolean) { publicState.value = value }
private fun getAvatarUri(avatarUriState: MutableState<String?>): String? = avatarUriState.value
private fun setAvatarUri(avatarUriState: MutableState<String?>, value: String?) { avatarUriState.value = value }
private fun isAvatarUploading(avatarUploadingState: MutableState<Boolean>): Boolean = avatarUploadingState.value
private fun setAddInput(addInputState: MutableState<String>, value: String) { addInputState.value = value }
private fun isAdding(addingState: MutableState<Boolean>): Boolean = addingState.value
private fun setAdding(addingState: MutableState<Boolean>, value: Boolean) { addingState.value = value }
private fun getInviteInput(inviteInputState: MutableState<String>): String = inviteInputState.value
private fun setInviteInput(inviteInputState: MutableState<String>, value: String) { inviteInputState.value = value }
private fun getInviteMessage(inviteMessageState: MutableState<String>): String = inviteMessageState.value
private fun setInviteMessage(inviteMessageState: MutableState<String>, value: String) { inviteMessageState.value = value }
private fun getHandleInput(handleInputState: MutableState<String>): String = handleInputState.value
private fun setHandleInput(handleInputState: MutableState<String>, value: String) { handleInputState.value = value }
private fun getHandleMessage(handleMessageState: MutableState<String>): String = handleMessageState.value
private fun setHandleMessage(handleMessageState: MutableState<String>, value: String) { handleMessageState.value = value }
/**
 * This is the flag that onConnectClick sets to true just before launching registerChannelHandle.
 */
private fun setConnecting(connectingState: MutableState<Boolean>, value: Boolean) { connectingState.value = value }

/**
 * Suspends until the snackbar is dismissed, which is why every caller runs it inside a launched
 * coroutine.
 */
private suspend fun showInviteCopied(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.channel_invite_copied))
}

// Registers the handle for the channel; registerHandle solves the proof of work first. The local
// update runs on the main thread, and only after the relay accepted the handle.
private suspend fun solvePowAndRegister(
    orchestrator: ChannelOrchestrator,
    channelId: String,
    handle: String,
    onUpdatedLocally: () -> Unit,
) {
    // A false result leaves local state untouched, and nothing is reported from here.
    if (orchestrator.registerHandle(channelId, handle)) {
        withContext(Dispatchers.Main) { onUpdatedLocally() }
    }
}

// Known name first, then the shared resolved-name cache, then the short key id.
private fun channelSettingsScreenNameForAdmin(existingNames: MutableState<Map<String, String>>, hex: String): String =
    existingNames.value[hex] ?: ResolvedNameCache.get(hex) ?: shortId(hex)
