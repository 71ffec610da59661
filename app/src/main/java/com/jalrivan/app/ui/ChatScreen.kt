/*
 * Renders one conversation: a top bar with the contact's name, a verification lock and the
 * connection status; a scrolling timeline of messages, attachments and call-log entries; and a
 * composer that can hold one staged attachment. State comes from a ChatViewModel built with the
 * container, identity, contact and relay, and its flows are collected into Compose state. Effects
 * tie the list to that state: a new last item scrolls to the bottom, reaching the top loads older
 * messages, and resuming or receiving while resumed marks the chat read. Identity events from the
 * view model become a banner, and the blocking one offers an accept action. Helper composables
 * draw attachment bubbles and call rows, and small functions map connection states to colors and
 * labels.
 */
package com.jalrivan.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.JalriVanApp
import com.jalrivan.app.R
import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.media.rememberMediaPicker
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.ui.theme.LocalMeshColors
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.util.Base64

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    navController: NavController,
    container: AppContainer,
    identity: Identity,
    contact: Contact
) {
    // Relay connection for this identity, handed to the view model.
    val coreRelay = remember(identity) { container.coreRelay(identity) }
    // Tied to this composition and used to run viewModel.acceptIdentity from the banner's click
    // handler; a launch still running is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The factory is used only when no ChatViewModel exists yet for the current
    // ViewModelStoreOwner, so the container, identity, contact and relay captured at first
    // creation stay in use across recompositions and configuration changes.
    val viewModel: ChatViewModel = viewModel(
        factory = viewModelFactory {
            initializer { ChatViewModel(container, identity, contact, coreRelay) }
        }
    )
    // Each flow starts from an explicit value (empty lists, no older messages, Disconnected) so
    // the first frame renders before the view model emits; collection pauses while the lifecycle
    // is below STARTED.
    val messages by viewModel.messages.collectAsStateWithLifecycle(initialValue = emptyList())
    val timeline by viewModel.timeline.collectAsStateWithLifecycle(initialValue = emptyList())
    val hasOlder by viewModel.hasOlderMessages.collectAsStateWithLifecycle(initialValue = false)
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle(initialValue = ConnectionState.Disconnected)
    // No initial value is passed, so contactVerified is read as a StateFlow's current value.
    val verified by viewModel.contactVerified.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable: the draft text, banner and viewer image reset if the
    // activity is recreated.
    var text by remember { mutableStateOf("") }
    var banner by remember { mutableStateOf<UiEvent?>(null) }
    val viewerImageState = remember { mutableStateOf<Bitmap?>(null) }
    var viewerImage by viewerImageState
    val listState = rememberLazyListState()
    val context = LocalContext.current

    // Attachment staged for sending; null when nothing is queued.
    var staged by remember { mutableStateOf<PickedMedia?>(null) }

    // The returned launcher is used directly as the attach button's onClick; a new pick replaces
    // whatever was staged, so only one attachment is queued at a time.
    val pickLauncher = rememberMediaPicker(context) { picked ->
        staged = picked
    }

    // An attachment handed over through the app container is staged once and then cleared.
    val appContainer = remember(context) { (context.applicationContext as JalriVanApp).container }
    val e2eStaged by appContainer.e2ePendingAttachment.collectAsState()
    // Keyed on the shared value: a non-null attachment is copied into staged and the shared value
    // set back to null, which restarts the effect with null and does nothing, so each handoff is
    // staged exactly once.
    LaunchedEffect(e2eStaged) {
        e2eStaged?.let {
            staged = PickedMedia(it.uri, it.mime, it.name)
            appContainer.e2ePendingAttachment.value = null
        }
    }

    // UI events
    LaunchedEffect(viewModel) {
        // Only the two identity events set the banner; a later one replaces the current banner,
        // and every other event is ignored on this screen.
        viewModel.uiEvents.collect { event ->
            when (event) {
                is UiEvent.IdentityChanged -> {
                    banner = event
                }
                is UiEvent.UntrustedIdentity -> {
                    banner = event
                }
                else -> Unit
            }
        }
    }

    // Scroll to the bottom when a new item appears
    val lastItemKey = timeline.lastOrNull()?.stableKey
    // Keyed on the last item's stable key rather than the list size, so prepending older messages
    // leaves the key unchanged and does not jump to the bottom. Example: 50 items, a page of 20
    // older ones is prepended, no scroll; a new message then makes 71 items and the list animates
    // to index 70.
    LaunchedEffect(lastItemKey) {
        if (timeline.isNotEmpty()) {
            listState.animateScrollToItem(timeline.size - 1)
        }
    }

    // Load older messages when scrolled to the top
    LaunchedEffect(listState, hasOlder) {
        // snapshotFlow emits only when the first visible index changes; its first value is where
        // the list stands when the effect starts (index 0 before the scroll to the newest
        // message), not a scroll by the user, so it is skipped. The effect restarts whenever
        // hasOlder changes, and while it is false reaching the top loads nothing.
        snapshotFlow { listState.firstVisibleItemIndex }
            .drop(1)
            .collect { firstVisible ->
                if (firstVisible == 0 && hasOlder) {
                    viewModel.loadOlderMessages()
                }
            }
    }

    // Mark read on resume
    val lifecycleOwner = LocalLifecycleOwner.current
    // Registering on an already resumed lifecycle delivers the catch-up events, ON_RESUME
    // included, so the chat is also marked read as soon as it is first shown. The observer is
    // removed on dispose and re-added if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.markChatRead()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Mark read when new messages arrive while resumed
    val unreadCount = messages.count { !it.isSentByMe }
    // unreadCount counts every received message in the loaded list, so it changes when one arrives
    // or an older page loads. Marking read happens only while RESUMED; messages arriving in the
    // background wait for the next ON_RESUME. Example: 12 received, one more arrives, 13, marked
    // read if resumed.
    LaunchedEffect(unreadCount) {
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModel.markChatRead()
        }
    }

    // The chat list's unread count reads this mark, which advances whenever the conversation is
    // shown, whether or not read receipts are sent.
    LaunchedEffect(messages) {
        messages.filter { !it.isSentByMe }.maxOfOrNull { it.receivedAt }?.let {
            context.getSharedPreferences(ChatViewModel.SETTINGS_PREFS_NAME, android.content.Context.MODE_PRIVATE)
                .edit().putLong("seen_hwm_" + contact.identityPubKey, it).apply()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(
                        modifier = Modifier.clickable {
                            // Tapping the title opens the contact profile, routed by the contact's
                            // identity public key.
                            navController.navigate(Screen.ContactProfile.createRoute(contact.identityPubKey))
                        }
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The profile name is preferred, with the display name as fallback
                            // when it is null.
                            Text(contact.profileName ?: contact.displayName)
                            if (verified) {
                                Spacer(Modifier.width(6.dp))
                                Icon(
                                    Icons.Filled.Lock,
                                    contentDescription = stringResource(R.string.cd_verified),
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                        // connLabel takes its text from string resources and, for Failed, shows
                        // the generic no-connection text without the reason.
                        val label = connLabel(connectionState)
                        Text(
                            label,
                            color = connectionStateColor(connectionState),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("chat_back"),
                        content = `ComposableSingletons$ChatScreenKt`.`lambda$1697964049`,
                    )
                },
                actions = {
                    IconButton(
                        onClick = { navController.navigate("call/outgoing/" + contact.identityPubKey) },
                        modifier = Modifier.testTag("chat_call_audio"),
                        // Audio calls use the outgoing-call route with the key as the last path
                        // segment.
                        content = `ComposableSingletons$ChatScreenKt`.`lambda$-697072480`,
                    )
                    IconButton(
                        onClick = { navController.navigate("call/outgoing/${contact.identityPubKey}?video=true") },
                        modifier = Modifier.testTag("chat_call_video"),
                        // Same route as the audio button, plus a video=true query argument.
                        content = `ComposableSingletons$ChatScreenKt`.`lambda$-1446007223`,
                    )
                }
            )
        },
        bottomBar = {
            Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding()) {
                // Attachment staging row.
                val currentStaged = staged
                // staged is copied to a local because a delegated var cannot be smart-cast; this
                // row appears only while something is staged, and its close button unstages it
                // without sending.
                if (currentStaged != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(currentStaged.displayName, modifier = Modifier.weight(1f), maxLines = 1)
                        IconButton(
                            onClick = { staged = null },
                            modifier = Modifier.testTag("attach_remove"),
                            content = `ComposableSingletons$ChatScreenKt`.`lambda$410875771`,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Opens the media picker; its result goes to staged, not straight to sending.
                    IconButton(
                        onClick = pickLauncher,
                        modifier = Modifier.testTag("attach_button"),
                        content = `ComposableSingletons$ChatScreenKt`.`lambda$1132353142`,
                    )

                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.weight(1f).testTag("message_input"),
                        placeholder = `ComposableSingletons$ChatScreenKt`.`lambda$-1350519526`,
                        maxLines = 4
                    )
                    Spacer(Modifier.width(8.dp))
                    val isConnected = connectionState is ConnectionState.Connected
                    // Sending needs non-blank text or a staged attachment, and a Connected state.
                    // Example: blank text with a staged image while Connecting leaves the button
                    // disabled.
                    val canSend = (text.isNotBlank() || staged != null) && isConnected
                    IconButton(
                        onClick = {
                            val caption = text.ifBlank { null }
                            val pick = staged
                            if (caption != null || pick != null) {
                                // Blank text becomes a null caption, so an attachment-only send
                                // carries no caption, and uri and mime are null for text-only
                                // messages. The draft and staged attachment are cleared right
                                // after the call returns.
                                viewModel.sendMessage(caption, pick?.uri, pick?.mimeType)
                                text = ""
                                staged = null
                            }
                        },
                        enabled = canSend,
                        modifier = Modifier.testTag("chat_send"),
                        content = `ComposableSingletons$ChatScreenKt`.`lambda$-1281490849`,
                    )
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Blocking / informational banners.
            when (val e = banner) {
                is UiEvent.IdentityChanged -> IdentityChangedBanner(
                    severity = BannerSeverity.Info,
                    message = "Safety Number changed. Tap to verify.",
                    onDismiss = { banner = null }
                )
                is UiEvent.UntrustedIdentity -> {
                    // The banner is cleared only after acceptIdentity returns inside the
                    // coroutine; onDismiss hides it without accepting.
                    val acceptIdentity: () -> Unit = {
                        scope.launch {
                            viewModel.acceptNewIdentity(e.remotePubKey)
                            banner = null
                        }
                    }
                    IdentityChangedBanner(
                        severity = BannerSeverity.Blocking,
                        message = "Identity key changed on a verified contact. Sending is blocked.",
                        action = "Accept new identity" to acceptIdentity,
                        onDismiss = { banner = null }
                    )
                }
                else -> Unit
            }

            // Takes the remaining height between the banner and the composer.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().background(LocalMeshColors.current.chatBackground),
                state = listState
            ) {
                // Items are keyed by stableKey, so rows keep their identity and the scroll
                // position holds when older pages are prepended; Compose throws if two items share
                // a key.
                itemsIndexed(timeline, key = { _, item -> item.stableKey }) { _, item ->
                    when (item) {
                        is ChatTimelineItem.Message -> {
                            val message = item.message
                            val attachment = item.attachment
                            // A message with an attachment shows a bubble with its text as
                            // caption; otherwise plain text aligned by sender, with null text
                            // shown as empty.
                            if (attachment != null) {
                                // The tap fetches and decrypts the media (MediaFetcher) and shows
                                // images in the full-screen viewer below.
                                AttachmentBubble(
                                    attachment, message.isSentByMe, message.plaintext,
                                    ViewerImageLauncher(scope, attachment, container, coreRelay, viewerImageState),
                                )
                            } else {
                                Text(
                                    text = message.plaintext,
                                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                                    textAlign = if (message.isSentByMe) TextAlign.End else TextAlign.Start
                                )
                            }
                        }
                        is ChatTimelineItem.Call -> CallLogRow(item.call) {
                            // Tapping any call row starts a new audio call to this contact,
                            // whatever the logged call's video flag.
                            navController.navigate("call/outgoing/" + contact.identityPubKey)
                        }
                    }
                }
            }
        }
    }

    // Full-screen image viewer overlay. Tapping it closes the viewer.
    viewerImage?.let { bmp ->
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black)
                .testTag("attachment_viewer")
                .clickable { viewerImage = null },
            contentAlignment = Alignment.Center
        ) {
            // The default ContentScale.Fit scales the bitmap to the full width, keeps its aspect
            // ratio and centers it on black.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Shows an attachment as a clickable card, aligned right for sent and left for received, with a
 * thumbnail or a fallback icon, the file name, the size in KB and an optional caption below the
 * card.
 */
@Composable
private fun AttachmentBubble(
    wire: AttachmentRefWire,
    isMine: Boolean,
    caption: String?,
    onClick: () -> Unit
) {
    // Inline thumbnail is URL-safe Base64; undecodable data falls back to an icon.
    val thumbnail = remember(wire.thumbnailB64) {
        // Remembered per Base64 string, so decoding runs once per value. Both failures end at
        // null: the decoder throws on invalid URL-safe Base64, and decodeByteArray returns null
        // for bytes it cannot read as an image.
        wire.thumbnailB64?.let { b64 ->
            try {
                val bytes = Base64.getUrlDecoder().decode(b64)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Throwable) {
                null
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
    ) {
        Card(modifier = Modifier.testTag("attachment_bubble").clickable { onClick() }) {
            Column(modifier = Modifier.padding(8.dp)) {
                if (thumbnail != null) {
                    Image(
                        bitmap = thumbnail.asImageBitmap(),
                        contentDescription = wire.displayName,
                        modifier = Modifier.size(160.dp)
                    )
                } else {
                    Icon(
                        Icons.Default.Email,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                }
                Text(wire.displayName, style = MaterialTheme.typography.bodySmall)
                // Integer division truncates: 1,500 bytes shows "1 KB" and 800 bytes shows "0 KB".
                Text("${wire.sizeBytes / 1024L} KB", style = MaterialTheme.typography.labelSmall)
            }
        }
        // The caption sits outside the card, so tapping it does not open the attachment; null or
        // blank captions are omitted.
        if (!caption.isNullOrBlank()) {
            Text(caption, modifier = Modifier.padding(4.dp))
        }
    }
}

/**
 * Draws a call-log entry as a centered pill whose icon shows video or audio, with a red tint for
 * missed calls. Missed takes priority over direction, so a missed outgoing call is labelled
 * missed, and any direction other than "out" counts as incoming.
 */
@Composable
private fun CallLogRow(entity: CallLogEntity, onClick: () -> Unit) {
    val missed = entity.outcome == "missed"
    val outgoing = entity.direction == "out"
    val tint = if (missed) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val label = when {
        missed -> stringResource(R.string.call_thread_missed)
        outgoing -> stringResource(R.string.call_thread_outgoing)
        else -> stringResource(R.string.call_thread_incoming)
    }
    // Duration is shown only when positive; a null or zero duration leaves the label alone.
    val duration = entity.durationMs?.takeIf { it > 0L }?.let { formatCallDuration(it) }
    Box(
        modifier = Modifier.fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("call_log_row"),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                if (entity.withVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint
            )
            Spacer(Modifier.width(6.dp))
            // Label and duration are joined by a middle dot, e.g. the outgoing label followed by
            // "· 1:05".
            Text(
                if (duration != null) "$label \u00b7 $duration" else label,
                color = tint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Truncates to whole seconds and adds an hours field only from one hour up. Example: 3,725,400 ms
 * is 3,725 s, so 1 h, 2 min, 5 s gives "1:02:05"; 65,000 ms gives "1:05". String.format uses the
 * default locale.
 */
private fun formatCallDuration(durationMs: Long): String {
    val totalSeconds = durationMs / 1000L
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%d:%02d", minutes, seconds)
    }
}

/**
 * Connected uses primary and Failed uses error; Disconnected, Connecting and Authenticating share
 * onSurfaceVariant.
 */
@Composable
fun connectionStateColor(state: ConnectionState): Color = when (state) {
    is ConnectionState.Connected -> MaterialTheme.colorScheme.primary
    is ConnectionState.Failed -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Not composable, so it can be called outside composition; its text is fixed English, and for
 * Failed it appends the failure reason after the word "Failed".
 */
fun connectionStateLabel(state: ConnectionState): String = when (state) {
    is ConnectionState.Disconnected -> "Offline"
    is ConnectionState.Connecting -> "Connecting\u2026"
    is ConnectionState.Authenticating -> "Authenticating\u2026"
    is ConnectionState.Connected -> "Online"
    is ConnectionState.Failed -> "Failed: " + state.reason
}

/**
 * With no else branch, this when compiles only while its five cases cover every ConnectionState,
 * so a new state must be added here and in connectionStateLabel.
 */
@Composable
fun connLabel(state: ConnectionState): String = when (state) {
    is ConnectionState.Disconnected -> stringResource(R.string.conn_offline)
    is ConnectionState.Connecting -> stringResource(R.string.conn_connecting)
    is ConnectionState.Authenticating -> stringResource(R.string.conn_authenticating)
    is ConnectionState.Connected -> stringResource(R.string.conn_online)
    is ConnectionState.Failed -> stringResource(R.string.conn_no_connection)
}
