/*
 * Shows one group's conversation as a Compose screen: a windowed message list read from the group
 * store, a top bar with call, leave and remove actions, a composer that sends text and one
 * attached media item, and a full-screen image viewer. Each window list is reversed before
 * display, so the last item is the one the screen auto-scrolls to. The window grows by one page
 * whenever the list is scrolled to its top while the stored count exceeds the loaded count. The
 * group row's verification, role and deleted flag choose the title, the menu entry and the bottom
 * bar. Sending, leaving and removing run in the composition's coroutine scope; the leave and
 * remove dialogs hold a busy flag that disables their buttons until the work ends.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.attachment
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.media.rememberMediaPicker
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.components.MessageBubble
import com.jalrivan.app.ui.theme.LocalMeshColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both the starting window size and the step added on each load of older history; after two loads
 * the window is 150 messages.
 */
private const val GROUP_CHAT_PAGE_SIZE = 50

@OptIn(ExperimentalMaterial3Api::class, ExperimentalCoroutinesApi::class)
@Composable
fun GroupChatScreen(
    navController: NavController,
    container: AppContainer,
    identity: Identity,
    groupId: String
) {
    // Remembered per identity, so switching identity builds a new relay, and through the key on
    // the orchestrator line also a new orchestrator.
    val relay = remember(identity) { container.coreRelay(identity) }
    val scope = rememberCoroutineScope()
    val orchestrator = remember(relay) { container.newGroupOrchestrator(relay) }
    // Keyed by groupId, so opening another group resets the window to one page. Each write to this
    // flow restarts the chain below.
    val windowSize = remember(groupId) { MutableStateFlow(GROUP_CHAT_PAGE_SIZE) }
    val messages by remember(groupId) {
        // flatMapLatest cancels the observation of the previous window size, so growing from 50 to
        // 100 replaces the old query rather than adding a second one.
        windowSize.flatMapLatest { size ->
            container.groupStore.observeMessageWindow(groupId, size).map { it.reversed() }
        }
    }.collectAsStateWithLifecycle(initialValue = emptyList())
    // The stored total, compared with the loaded size to tell whether older messages remain.
    val messageCount by remember(groupId) { container.groupStore.observeMessageCount(groupId) }
        .collectAsStateWithLifecycle(initialValue = 0)
    // For example, 50 loaded of 120 stored gives true. Once the window reaches 150 and all 120 are
    // loaded, it gives false, and the top-of-list trigger stops growing the window.
    val hasOlder = messages.size < messageCount

    val group by remember(groupId) { container.groupStore.observeGroup(groupId) }
        .collectAsStateWithLifecycle(initialValue = null)

    // A live group is only trusted when its state carries a valid admin signature.
    val verifiedGroup = group?.takeIf { g ->
        g.deleted || runCatching {
            // A deleted group skips this check. Any exception from parsing or verifying counts as
            // unverified, so that group's name and role are ignored.
            val state = GroupStateCodec.parse(g.stateJson)
            GroupStateCodec.verify(g.stateJson, g.stateSigB64, state.signedByAdminPubKey)
        }.getOrDefault(false)
    }

    // Null until the first load finishes, and the member subtitle stays hidden until then. The
    // list is read once per groupId and is not observed for later changes.
    val members = remember { mutableStateOf<List<GroupMemberEntity>?>(null) }
    LaunchedEffect(groupId) {
        // Errors here are swallowed so that the member listing on the next line still runs. Both
        // calls run in order in the same coroutine.
        try { container.groupStore.normalizeLegacyTimestamps() } catch (_: Throwable) {}
        members.value = container.groupStore.listMembers(groupId)
    }

    // A missing or unverified group falls back to MEMBER, which shows the composer.
    val myRole = verifiedGroup?.myRole ?: "MEMBER"
    // Read from the raw row. Deleted rows pass verification anyway, so this agrees with
    // verifiedGroup.
    val deleted = group?.deleted == true

    LaunchedEffect(groupId) {
        try {
            orchestrator.refreshFromRelay(groupId)
        } catch (_: Throwable) {
            // Best-effort. Local state still renders.
        }
    }

    var nicknames by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // Reloaded on every resume, so nickname edits made elsewhere appear when the user returns.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { nicknames = loadContactNames(container) }
    }

    // The encoded own public key is compared with each message's senderPubKey to mark messages as
    // the user's own.
    val currentIdentityB64 = remember(identity) {
        identity.identityKey.encodedPublicKey()
    }
    var composer by remember { mutableStateOf("") }
    var viewerBitmap by remember { mutableStateOf<Bitmap?>(null) }
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // Holds at most one picked item until it is sent. A new pick replaces the previous one.
    var pendingAttachment by remember { mutableStateOf<PickedMedia?>(null) }
    val pickMedia = rememberMediaPicker(context) { picked -> pendingAttachment = picked }
    val e2eStaged by container.e2ePendingAttachment.collectAsState()
    // An attachment staged in the container is moved into the local pending slot.
    LaunchedEffect(e2eStaged) {
        val staged = e2eStaged ?: return@LaunchedEffect
        pendingAttachment = PickedMedia(staged.uri, staged.mime, staged.name)
        // Clearing the shared slot consumes it once. The effect then reruns with null and returns
        // early.
        container.e2ePendingAttachment.value = null
    }

    // Only one of overflowOpen, leaveConfirm and removeConfirm is set by each menu action. The
    // leaving and removing flags block dialog dismissal while work is in flight.
    var overflowOpen by remember { mutableStateOf(false) }
    var leaveConfirm by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    var removeConfirm by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(
                        modifier = Modifier
                            .clickable {
                                // Tapping the title area opens the member list for this group.
                                navController.navigate(Screen.GroupMembers.createRoute(groupId))
                            }
                            .testTag("group_topbar")
                    ) {
                        Text(verifiedGroup?.name ?: stringResource(com.jalrivan.app.R.string.group_default_name))
                        // The subtitle combines the member count and the label for the role, for
                        // example "3" and the label for MEMBER.
                        members.value?.let { list ->
                            val roleText = stringResource(roleLabelRes(myRole))
                            Text(
                                text = stringResource(
                                    com.jalrivan.app.R.string.group_members_role,
                                    list.size,
                                    roleText
                                ),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("nav_back")
                    ) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The value returned by StartGroupCall is invoked at once inside
                                // the launched coroutine.
                                StartGroupCall(container, groupId, navController)()
                            }
                        },
                        modifier = Modifier.testTag("group_call_start")
                    ) {
                        Icon(Icons.Default.Call, contentDescription = null)
                    }
                    IconButton(
                        onClick = { overflowOpen = true },
                        modifier = Modifier.testTag("group_overflow_menu")
                    ) {
                        Icon(Icons.Default.MoreVert, contentDescription = null)
                    }
                    DropdownMenu(expanded = overflowOpen, onDismissRequest = { overflowOpen = false }) {
                        // A deleted group offers only Remove, which works on the local store. A
                        // live group offers only Leave.
                        if (deleted) {
                            DropdownMenuItem(
                                text = { Text("Remove") },
                                onClick = {
                                    overflowOpen = false
                                    removeConfirm = true
                                },
                                modifier = Modifier.testTag("group_remove_menu_item")
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text("Leave") },
                                onClick = {
                                    overflowOpen = false
                                    leaveConfirm = true
                                },
                                modifier = Modifier.testTag("group_leave_menu_item")
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            if (deleted) {
                // The bottom bar is checked in order: the deleted banner first, then the read-only
                // banner, then the composer. A read-only role therefore shows nothing extra once
                // the group is deleted.
                Text(
                    text = stringResource(com.jalrivan.app.R.string.deleted_by_creator),
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(8.dp)
                        .testTag("group_deleted_banner"),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center
                )
            } else if (myRole == "READ_ONLY") {
                // READ_ONLY users see a notice instead of the composer, so they have no send or
                // attach controls.
                Text(
                    text = stringResource(com.jalrivan.app.R.string.group_readonly_notice),
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(8.dp)
                        .testTag("group_readonly_banner"),
                    textAlign = TextAlign.Center
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(
                        onClick = { pickMedia() },
                        modifier = Modifier.testTag("group_attach_button")
                    ) {
                        Icon(Icons.Default.AttachFile, contentDescription = null)
                    }
                    OutlinedTextField(
                        value = composer,
                        onValueChange = { composer = it },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("group_send_input"),
                        placeholder = { Text("Message") },
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                        singleLine = true
                    )
                    // Sending is enabled by non-blank text, by a pending attachment, or by both.
                    val canSend = composer.isNotBlank() || pendingAttachment != null
                    // The text is trimmed and blank text becomes null, so "  hi " sends "hi". The
                    // composer and the attachment are cleared before the launch, so a quick second
                    // tap finds nothing to send.
                    IconButton(
                        onClick = {
                            val body = composer.trim().takeIf { it.isNotEmpty() }
                            val attachment = pendingAttachment
                            if (body == null && attachment == null) return@IconButton
                            composer = ""
                            pendingAttachment = null
                            scope.launch {
                                sendGroupMessage(
                                    media = attachment,
                                    orchestrator = orchestrator,
                                    groupId = groupId,
                                    text = body,
                                    context = context,
                                    container = container,
                                    relay = relay
                                )
                            }
                        },
                        modifier = Modifier.testTag("group_send_button"),
                        enabled = canSend
                    ) {
                        Icon(Icons.Default.Send, contentDescription = null)
                    }
                }
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(LocalMeshColors.current.chatBackground),
            state = listState
        ) {
            // Keying by message id keeps item identity stable when older messages are added at the
            // top of the list.
            itemsIndexed(messages, key = { _, m -> m.id }) { _, msg ->
                val isMine = msg.senderPubKey == currentIdentityB64
                // Name precedence: "You" for own messages, then a non-blank local contact
                // nickname, then the first 8 characters of the sender key.
                val senderName = if (isMine) "You"
                else nicknames[msg.senderPubKey]?.takeIf { it.isNotBlank() }
                    ?: msg.senderPubKey.take(8)
                Row(
                    modifier = Modifier.padding(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A message with an attachment shows the attachment card, with its text as
                    // the caption; any other message shows a text bubble.
                    val wire = msg.attachment()
                    if (wire == null) {
                        // The bubble gets the timestamp in whole seconds, so a tsMs of 12_345
                        // becomes 12.
                        MessageBubble(
                            text = msg.plaintext,
                            isOut = isMine,
                            status = null,
                            timestamp = msg.tsMs / 1000,
                            senderName = senderName,
                            avatarKey = msg.senderPubKey,
                            modifier = Modifier
                                .testTag("group_message_row"),
                        )
                    } else {
                        GroupAttachmentBubble(
                            wire = wire,
                            isMine = isMine,
                            caption = msg.plaintext.takeIf { it.isNotBlank() },
                            onClick = {
                                scope.launch {
                                    // Tapping fetches the full media. A failed fetch gives null,
                                    // and the viewer stays closed.
                                    val bytes = runCatching {
                                        fetchMediaBytes(container, relay, wire)
                                    }.getOrNull()
                                    if (bytes != null) {
                                        // BitmapFactory returns null for bytes it cannot decode,
                                        // which also leaves the viewer closed.
                                        viewerBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // The viewer is drawn after the Scaffold so it covers the whole screen. Any tap on it clears
    // the bitmap and closes it.
    viewerBitmap?.let { bitmap ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .testTag("attachment_viewer")
                .clickable { viewerBitmap = null },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    if (leaveConfirm) {
        AlertDialog(
            onDismissRequest = { if (!leaving) leaveConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        leaving = true
                        scope.launch {
                            // Both flags reset whatever the outcome. On success the screen pops;
                            // on failure the dialog closes and the screen stays.
                            val result = runCatching { orchestrator.leave(groupId) }
                            leaving = false
                            leaveConfirm = false
                            if (result.isSuccess) navController.popBackStack()
                        }
                    },
                    modifier = Modifier.testTag("group_leave_confirm"),
                    enabled = !leaving
                ) {
                    Text("Leave")
                }
            },
            dismissButton = {
                TextButton(onClick = { leaveConfirm = false }, enabled = !leaving) { Text("Cancel") }
            },
            title = { Text("Leave group") },
            text = { Text("Are you sure?") }
        )
    }

    if (removeConfirm) {
        AlertDialog(
            onDismissRequest = { if (!removing) removeConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        removing = true
                        scope.launch(Dispatchers.IO) {
                            val result = runCatching { container.groupStore.deleteGroupLocal(groupId) }
                            withContext(Dispatchers.Main) {
                                removing = false
                                removeConfirm = false
                                if (result.isSuccess) navController.popBackStack()
                            }
                        }
                    },
                    modifier = Modifier.testTag("group_remove_confirm"),
                    enabled = !removing
                ) {
                    Text("Remove")
                }
            },
            dismissButton = {
                TextButton(onClick = { removeConfirm = false }, enabled = !removing) { Text("Cancel") }
            },
            title = { Text("Remove group") },
            text = { Text("Are you sure?") }
        )
    }

    val msgList = messages
    // Keyed on the last message's id, so a new message at the bottom triggers a scroll. Loading
    // older messages changes only the front of the list, so it does not jump to the end.
    LaunchedEffect(msgList.lastOrNull()?.id) {
        if (msgList.isNotEmpty()) {
            listState.animateScrollToItem(msgList.size - 1)
        }
    }

    // Grow the message window when the user scrolls to the top and older messages exist.
    LaunchedEffect(listState, hasOlder) {
        // snapshotFlow emits the first visible index whenever it changes. Reaching 0 while
        // hasOlder is true adds one page, for example from 50 to 100. The effect restarts when
        // hasOlder changes.
        snapshotFlow { listState.firstVisibleItemIndex }.collect { firstVisible ->
            if (hasOlder && firstVisible == 0) {
                windowSize.update { it + GROUP_CHAT_PAGE_SIZE }
            }
        }
    }

    LaunchedEffect(msgList) {
        // maxOfOrNull takes the largest timestamp, whatever the list order. An empty list gives 0,
        // and nothing is written.
        val latest = msgList.maxOfOrNull { it.tsMs } ?: 0L
        if (latest > 0L) {
            // Stores the group's read high-water mark under "group_read_hwm_" plus the groupId in
            // the "phase4" preferences. For group g1 with a latest tsMs of 5000, the key
            // group_read_hwm_g1 holds 5000.
            container.context
                .getSharedPreferences("phase4", Context.MODE_PRIVATE)
                .edit()
                .putLong("group_read_hwm_$groupId", latest)
                .apply()
        }
    }
}

/**
 * Renders an attachment bubble for a shared group message, with the
 * inline thumbnail when one is available.
 */
@Composable
internal fun GroupAttachmentBubble(
    wire: com.jalrivan.app.model.AttachmentRefWire,
    isMine: Boolean,
    caption: String?,
    onClick: () -> Unit,
) {
    // The thumbnail is decoded once per thumbnail string. URL-safe Base64 is used, and a decode
    // error gives null.
    val thumb = remember(wire.thumbnailB64) {
        wire.thumbnailB64?.let {
            runCatching {
                val bytes = java.util.Base64.getUrlDecoder().decode(it)
                // If BitmapFactory cannot read the bytes it returns null, and the card falls back
                // to the generic icon.
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
    ) {
        Card(
            modifier = Modifier
                .testTag("attachment_bubble")
                .clickable { onClick() }
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (thumb != null) {
                    Image(
                        bitmap = thumb.asImageBitmap(),
                        contentDescription = wire.displayName,
                        modifier = Modifier.size(160.dp)
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Email,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                }
                Text(
                    text = wire.displayName,
                    style = MaterialTheme.typography.bodySmall
                )
                // Shows the byte count divided by 1024, followed by KB.
                Text(
                    text = "${wire.sizeBytes / 1024} KB",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Callers already pass null for blank text; this check also guards against a direct blank
        // string.
        if (!caption.isNullOrBlank()) {
            Text(text = caption, modifier = Modifier.padding(4.dp))
        }
    }
}
