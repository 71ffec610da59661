/*
 * Shows one channel's feed and lets posting roles publish to it. The channel row and its posts are
 * observed from the channel store. The screen owns a set of remembered state holders (identity
 * key, draft text, pending attachment, posting flag, edit and delete targets, resolved author
 * names); it reads them through delegates and hands the holders themselves to the item, upload and
 * result helpers so those can write back. Effects run on entry: load the local public key, refresh
 * the channel from the relay, resolve author names and store the read mark. Publishing uploads any
 * attachment before calling the orchestrator. PostItem draws each card and PostAttachment decodes
 * the attachment ref.
 */
package com.jalrivan.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.db.ChannelPostEntity
import com.jalrivan.app.media.PickedMedia
import com.jalrivan.app.media.rememberMediaPicker
import com.jalrivan.app.model.AttachmentRefWire
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.ui.components.MeshTopBar
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Feed of one channel: its posts, newest first. Creators and admins get a composer for text and
 * one attachment; authors and admins can edit or delete a post; a tap opens the post's comments.
 */
@Composable
fun ChannelFeedScreen(
    channelId: String,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onPost: (String) -> Unit,
    container: AppContainer,
    connection: RelayConnection,
) {
    // Used by the media picker and by the attachment upload inside submitPost.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the connection, so a new RelayConnection gets a new orchestrator and the old one is
    // not kept.
    val orchestrator = remember(connection) { container.newChannelOrchestrator(connection) }

    // Null until the store emits, so the values derived below fall back to defaults for that time.
    val channel by container.channelStore.observeChannel(channelId).collectAsStateWithLifecycle(null)
    val posts by container.channelStore.observePosts(channelId).collectAsStateWithLifecycle(emptyList())
    // While the channel is still null the role is SUBSCRIBER, so the composer stays hidden until
    // the row arrives.
    val myRole = channel?.myRole ?: "SUBSCRIBER"
    val commentsEnabled = channel?.commentsEnabled ?: false
    // Subscribers cannot post (ChannelOrchestrator.post refuses them), nor can anyone in a deleted channel.
    val canPost = (myRole == "CREATOR" || myRole == "ADMIN") && channel?.deleted != true

    // Null until the identity has loaded, or when there is none; it is passed to the item content
    // as a holder so items see the key once it is set.
    val myPubKeyState = remember { mutableStateOf<String?>(null) }
    val postTextState = remember { mutableStateOf("") }
    val pendingAttachmentState = remember { mutableStateOf<PickedMedia?>(null) }
    val postingState = remember { mutableStateOf(false) }
    val editTargetState = remember { mutableStateOf<ChannelPostEntity?>(null) }
    val editTextState = remember { mutableStateOf("") }
    val deleteTargetState = remember { mutableStateOf<ChannelPostEntity?>(null) }
    val authorNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Delegates for reading in this composable; the underlying holders are the ones passed to the
    // helpers.
    var postText by postTextState
    var pendingAttachment by pendingAttachmentState
    val posting by postingState

    // Keyed on Unit, so the key is read once while the screen stays in composition.
    LaunchedEffect(Unit) {
        myPubKeyState.value = withContext(Dispatchers.IO) {
            container.keyStore.loadIdentity()?.identityKey?.encodedPublicKey()
        }
    }
    // Like the group chat, the channel's state is refreshed from the relay on open: new roles, or deletion.
    LaunchedEffect(channelId) {
        // Runs again only if channelId changes; it runs on IO because the refresh talks to the
        // relay.
        withContext(Dispatchers.IO) { orchestrator.refreshState(channelId) }
    }
    // Resolves author names whenever the set of authors changes.
    LaunchedEffect(connection) {
        // snapshotFlow emits only when the set of author keys differs from its previous value, so
        // new posts by known authors or a reorder cause no new lookup. Keying on connection
        // restarts the collection for a new relay.
        snapshotFlow { posts.map { it.authorPubKey }.toSet() }
            .collect(AuthorNameCollector(container, authorNamesState, connection))
    }

    // The read high-water mark is the newest post shown, stored like the group read mark; the chat
    // list counts newer posts by others as unread.
    LaunchedEffect(posts) {
        // maxOfOrNull is null for an empty list, which becomes 0. Example: posts at 1000 and 2500
        // ms store 2500 under channel_read_hwm_<channelId>.
        val latest = posts.maxOfOrNull { it.createdAtMs } ?: 0L
        // With no posts nothing is written, so an empty feed leaves any earlier mark as it was.
        if (latest > 0L) {
            container.context
                .getSharedPreferences("phase4", Context.MODE_PRIVATE)
                .edit()
                .putLong("channel_read_hwm_$channelId", latest)
                .apply()
        }
    }

    // Each pick replaces the pending attachment, so at most one attachment is held.
    val pickAttachment = rememberMediaPicker(context) { picked -> pendingAttachment = picked }

    // Holds the posting flag for the whole upload and post, and reports success or failure on the
    // main thread.
    fun submitPost() {
        val text = postText.trim()
        val attach = pendingAttachment
        // Nothing to send: whitespace-only text with no attachment returns here. The publish
        // button is disabled in the same case.
        if (text.isEmpty() && attach == null) return
        // Set before the launch, so the input and attach button are disabled and the spinner shows
        // at once, blocking a second submit.
        postingState.value = true
        scope.launch(Dispatchers.IO) {
            try {
                // The attachment is uploaded first; its ref goes into the signed post as JSON.
                val attachmentJson = attach?.let {
                    // The upload finishes before the post is built; if it throws, the catch below
                    // runs and no post is sent.
                    Json.encodeToString(AttachmentRefWire.serializer(), AttachmentUpload(context, it, container, connection)())
                }
                // Text may be empty here when an attachment is present.
                val postId = orchestrator.post(channelId, text, attachmentJson)
                // The success handler runs on the main thread with the new post id and the draft
                // and attachment holders.
                withContext(Dispatchers.Main, ChannelFeedSubmitPostSuccess(postId, context, postTextState, pendingAttachmentState))
            } catch (e: Exception) {
                // Any Exception from the upload or the post is handed to the failure handler on
                // the main thread.
                withContext(Dispatchers.Main, ChannelFeedSubmitPostFailure(context, e))
            } finally {
                // In finally, so the posting flag is handed back after success and failure alike.
                withContext(Dispatchers.Main, ChannelFeedSubmitPostDone(postingState))
            }
        }
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = channel?.name ?: "",
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.testTag("nav_back")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                    }
                },
                actions = {
                    IconButton(onClick = onSettings, modifier = Modifier.testTag("channel_settings_button")) {
                        Icon(Icons.Filled.Settings, contentDescription = stringResource(R.string.cd_channel_settings))
                    }
                },
            )
        },
        bottomBar = {
            if (canPost) {
                // navigationBarsPadding and imePadding keep the composer above the system bar and
                // the keyboard.
                Column(Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(8.dp)) {
                    // A chip with the file name and a remove button appears only while an
                    // attachment is pending.
                    pendingAttachment?.let { attach ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(attach.displayName, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            IconButton(onClick = { pendingAttachment = null }, modifier = Modifier.testTag("channel_post_attachment_remove")) {
                                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_remove_attachment))
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled while posting, so the attachment cannot change during an
                        // upload.
                        IconButton(onClick = pickAttachment, enabled = !posting, modifier = Modifier.testTag("channel_post_attach")) {
                            Icon(Icons.Filled.AttachFile, contentDescription = stringResource(R.string.cd_attach_media))
                        }
                        OutlinedTextField(
                            value = postText,
                            onValueChange = { postText = it },
                            placeholder = { Text(stringResource(R.string.post_text_placeholder)) },
                            enabled = !posting,
                            maxLines = 5,
                            modifier = Modifier.weight(1f).testTag("channel_post_input"),
                        )
                        // The spinner takes the publish button's place while posting.
                        if (posting) {
                            CircularProgressIndicator(modifier = Modifier.padding(8.dp).size(24.dp))
                        } else {
                            // The enabled rule matches the early return in submitPost: some
                            // non-blank text or an attachment.
                            TextButton(
                                onClick = { submitPost() },
                                enabled = postText.isNotBlank() || pendingAttachment != null,
                                modifier = Modifier.testTag("channel_post_publish"),
                            ) { Text(stringResource(R.string.publish)) }
                        }
                    }
                }
            } else if (channel?.deleted == true) {
                // Shown only when posting is not allowed and the channel is deleted; a subscriber
                // of a live channel gets no bottom bar at all.
                Text(
                    stringResource(R.string.deleted_by_creator),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp).testTag("channel_deleted_banner"),
                )
            }
        },
    ) { padding ->
        if (posts.isEmpty()) {
            // Empty state when the observed list has no posts.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.channel_feed_empty_text),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("channel_feed_empty"),
                )
            }
        } else {
            // One snapshot of the list serves the count, the keys and the item content.
            val postList = posts
            // Built from the same list snapshot as the LazyColumn below, together with the role,
            // the key holder and the dialog holders.
            val itemContent = ChannelFeedItemContent(
                postList, myRole, myPubKeyState, commentsEnabled, onPost, container, channelId,
                editTargetState, editTextState, deleteTargetState, authorNamesState,
            )
            LazyColumn(Modifier.fillMaxSize().padding(padding).testTag("channel_feed")) {
                // Keyed by postId, so per-item remembered state such as the menu flag follows its
                // post when the list changes. LazyColumn keys must be unique, so a postId repeated
                // in the list would throw.
                items(postList.size, key = { postList[it].postId }) { index -> itemContent(this, index) }
            }
        }
    }

    // Shown while editTargetState holds a post. Save trims the text and clears the target before
    // launching the edit on IO, so the dialog closes without waiting.
    editTargetState.value?.let { target ->
        AlertDialog(
            onDismissRequest = { editTargetState.value = null },
            title = { Text(stringResource(R.string.dialog_edit_post)) },
            text = {
                OutlinedTextField(
                    value = editTextState.value,
                    onValueChange = { editTextState.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("channel_post_edit_input"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val newText = editTextState.value.trim()
                        editTargetState.value = null
                        scope.launch(Dispatchers.IO) { editChannelPost(orchestrator, target, newText) }
                    },
                    modifier = Modifier.testTag("channel_post_edit_save"),
                ) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = { editTargetState.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // Shown while deleteTargetState holds a post. Confirm clears the target first and then
    // launches the delete on IO.
    deleteTargetState.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTargetState.value = null },
            title = { Text(stringResource(R.string.dialog_delete_post)) },
            text = { Text(stringResource(R.string.dialog_delete_post_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteTargetState.value = null
                        scope.launch(Dispatchers.IO) { deleteChannelPost(orchestrator, target) }
                    },
                    modifier = Modifier.testTag("channel_post_delete_confirm"),
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTargetState.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/** One post inside its feed card: author, time, text or tombstone, attachment, actions. */
@Composable
fun PostItem(
    post: ChannelPostEntity,
    canEditOrDelete: Boolean,
    myRole: String,
    commentsEnabled: Boolean,
    onOpenPost: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    container: AppContainer,
    channelId: String,
    nameForAuthor: (String) -> String,
) {
    // Remembered inside the item, so each card has its own menu flag.
    var menuOpen by remember { mutableStateOf(false) }
    // A tap anywhere on the card opens the post.
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenPost)
            .padding(12.dp)
            .testTag("channel_post_${post.postId}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = nameForAuthor(post.authorPubKey),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
            )
            // A tombstone never shows the edited label, even when editedAtMs is set.
            if (post.editedAtMs != null && !post.deleted) {
                Text(
                    stringResource(R.string.post_edited) + " · ",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // createdAtMs is in milliseconds and formatTimestamp is given whole seconds; integer
            // division truncates, for example 90_500 ms becomes 90.
            Text(
                text = formatTimestamp(post.createdAtMs / 1000),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A tombstone can no longer be edited or deleted.
            if (canEditOrDelete && !post.deleted) {
                // The Box anchors the dropdown to the menu icon.
                Box {
                    IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("channel_post_menu")) {
                        Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.cd_post_menu))
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The menu closes before the callback runs, so it is not left open behind
                        // the dialog.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.edit)) },
                            onClick = { menuOpen = false; onEdit() },
                            modifier = Modifier.testTag("channel_post_edit"),
                        )
                        // Same order as edit: close the menu, then hand off to onDelete.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.delete)) },
                            onClick = { menuOpen = false; onDelete() },
                            modifier = Modifier.testTag("channel_post_delete"),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // A tombstone replaces the text, the attachment and the comments button.
        if (post.deleted) {
            Text(
                stringResource(R.string.post_deleted_tombstone),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontStyle = FontStyle.Italic,
            )
        } else {
            // Attachment-only posts have empty text and skip this line.
            if (post.text.isNotEmpty()) {
                Text(post.text, style = MaterialTheme.typography.bodyMedium)
            }
            // A null or empty attachment string draws nothing.
            post.attachmentJson?.takeIf { it.isNotEmpty() }?.let { PostAttachment(it) }
            // A second way into the post, shown only when comments are enabled; both it and the
            // card call onOpenPost.
            if (commentsEnabled) {
                TextButton(onClick = onOpenPost, modifier = Modifier.testTag("channel_post_comments")) {
                    Text(stringResource(R.string.comments))
                }
            }
        }
    }
}

/**
 * A post's attachment from its AttachmentRefWire JSON: the inline thumbnail for images, and the
 * file name. A ref that does not decode shows nothing.
 */
@Composable
fun PostAttachment(attachmentJson: String) {
    // Decoded once per JSON string; if decoding fails the composable returns early and draws
    // nothing.
    val ref = remember(attachmentJson) {
        runCatching { Json.decodeFromString(AttachmentRefWire.serializer(), attachmentJson) }.getOrNull()
    } ?: return
    // URL-safe Base64 is decoded; bad Base64 throws, and bytes BitmapFactory cannot read give a
    // null bitmap that fails on conversion. runCatching turns both into a null thumbnail.
    val thumbnail = remember(ref.thumbnailB64) {
        ref.thumbnailB64?.let { b64 ->
            runCatching {
                val bytes = Base64.getUrlDecoder().decode(b64)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
            }.getOrNull()
        }
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("channel_post_attachment")) {
        // Without a usable thumbnail only the file name below is shown.
        if (thumbnail != null) {
            // Fit keeps the whole image visible at full width, capped at 240dp high.
            Image(
                bitmap = thumbnail,
                contentDescription = ref.displayName,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
            )
        }
        // The display name is shown whether or not a thumbnail was drawn.
        Text(ref.displayName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Author name: resolved names first, then the shared cache, then the key's first 8 characters. */
internal fun MutableState<Map<String, String>>.nameForAuthor(pubKey: String): String = nameFor(value, pubKey)
