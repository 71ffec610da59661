/*
 * The screen shows one channel post with its comment thread, and lets the user add, edit and
 * delete comments. Once per channelId it loads the user's key, role, channel name and comment
 * setting into remembered state holders on the IO dispatcher, then asks the relay for the post's
 * comments. The post and comments come from channelStore flows, so the list follows whatever the
 * store holds. Author names are resolved from contacts first, then by relay username lookup, and
 * copied into ResolvedNameCache. Comment items set the nullable editing and deleting holders,
 * which open dialogs; confirming clears the holder and then runs the orchestrator call on
 * Dispatchers.IO.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.db.ChannelCommentEntity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-message comments screen.
 */
@Composable
fun ChannelPostScreen(
  channelId: String,
  postId: String,
  container: AppContainer,
  relay: RelayConnection,
  onBack: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  // Keyed on relay, so a new RelayConnection instance gets a new orchestrator, while
  // recompositions reuse the same one.
  val orchestrator = remember(relay) { container.newChannelOrchestrator(relay) }

  // These defaults hold until loadChannelPostState reports back. While commentsEnabled is false, the
  // input stays hidden and the disabled notice shows.
  val myPubKeyState = remember { mutableStateOf("") }
  // SUBSCRIBER already passes the canPost check below, so until loading finishes only
  // commentsEnabled keeps the input hidden.
  val myRoleState = remember { mutableStateOf("SUBSCRIBER") }
  val myRole by myRoleState
  val commentsEnabledState = remember { mutableStateOf(false) }
  val commentsEnabled by commentsEnabledState
  val channelNameState = remember { mutableStateOf("") }
  // pk → contact name or @username (used for post header and comment bubbles).
  val authorNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
  var authorNames by authorNamesState

  LaunchedEffect(channelId) {
    withContext(Dispatchers.IO) {
      // The state holders are passed rather than their values so the loader can set them from the
      // IO thread, and the screen recomposes when they change.
      loadChannelPostState(container, channelId, channelNameState, myRoleState, commentsEnabledState, myPubKeyState)
      // Other users' comments come back as a comments page, stored by ChannelNotifyHandler.
      orchestrator.relay.sendCommentsFetch(channelId, postId, 0L, 200)
    }
  }

  val posts by container.channelStore.observePosts(channelId).collectAsStateWithLifecycle(emptyList())
  // Null until the store holds this post; the header then shows the loading text and an empty
  // author label.
  val post = posts.firstOrNull { it.postId == postId }

  val comments by container.channelStore.observeComments(channelId, postId).collectAsStateWithLifecycle(emptyList())

  // Resolve names for the post and all comment authors (dedup by pubkey).
  // Re-runs when the set of authors changes; already resolved names are skipped.
  val postAuthor = post?.authorPubKey
  // A set is used as the effect key, so a new comment by an already present author, or a
  // reordering, does not restart the resolution.
  val commentAuthors = comments.map { it.authorPubKey }.toSet()
  LaunchedEffect(postAuthor, commentAuthors) {
    val allPubs = listOfNotNull(post?.authorPubKey) + comments.map { it.authorPubKey }
    val needed = allPubs.toSet()
    if (needed.isEmpty()) return@LaunchedEffect
    val contactNames = withContext(Dispatchers.IO) { loadContactNames(container) }
    // Starts from the current map so known keys are skipped; for example, with comments by A, A
    // and B and A already mapped, only B is resolved.
    val updated = authorNames.toMutableMap()
    needed.forEach { pk ->
      if (updated[pk] != null) return@forEach
      val contactName = contactNames[pk]
      if (!contactName.isNullOrBlank()) {
        ResolvedNameCache.put(pk, contactName)
        updated[pk] = contactName
      } else {
        // Lookups run one after another, up to 5 s each, so three unknown authors can delay the
        // update by 15 s; on timeout or a blank result the key stays unmapped, nameFor falls back,
        // and the next run of this effect tries it again.
        val name = withTimeoutOrNull(5_000L) { lookupUsername(relay, pk) }
        if (!name.isNullOrBlank()) {
          // The @ prefix marks names from a relay lookup, as opposed to contact names.
          ResolvedNameCache.put(pk, "@$name")
          updated[pk] = "@$name"
        }
      }
    }
    // The map is written once at the end, giving one recomposition; if a key change cancels the
    // effect first, the partial map is dropped, but names already put in ResolvedNameCache still
    // reach nameFor.
    authorNames = updated
  }

  var newComment by remember { mutableStateOf("") }
  val editingCommentState = remember { mutableStateOf<ChannelCommentEntity?>(null) }
  var editingComment by editingCommentState
  val deletingCommentState = remember { mutableStateOf<ChannelCommentEntity?>(null) }
  var deletingComment by deletingCommentState
  val editDraftState = remember { mutableStateOf("") }
  var editDraft by editDraftState

  val listState = rememberLazyListState()

  // With comments enabled but any other role, neither bottom bar branch matches, so the bar is
  // empty.
  val canPost = myRole == "CREATOR" || myRole == "ADMIN" || myRole == "SUBSCRIBER"

  // Index comments.size is the last comment because the header occupies index 0; with 3 comments
  // the items are 0..3 and the target is 3. It runs only when the count changes, not on edits.
  LaunchedEffect(comments.size) {
    if (comments.isNotEmpty()) listState.animateScrollToItem(comments.size)
  }

  Scaffold(
    topBar = {
      MeshTopBar(
        title = stringResource(R.string.channel_post_comments_title),
        navigationIcon = {
          IconButton(onClick = onBack, modifier = Modifier.testTag("nav_back")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
          }
        },
      )
    },
    bottomBar = {
      if (commentsEnabled && canPost) {
        Row(
          Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          OutlinedTextField(
            value = newComment,
            onValueChange = { if (it.length <= 4096) newComment = it },
            modifier = Modifier.weight(1f).testTag("comment_input"),
            placeholder = { Text("Add a comment…") },
            singleLine = true,
          )
          IconButton(
            onClick = {
              val text = newComment.trim()
              if (text.isNotEmpty()) {
                // The field is cleared at once; the screen adds nothing to the list itself, which
                // shows only what observeComments emits.
                newComment = ""
                scope.launch(Dispatchers.IO) {
                  commentOnPost(orchestrator, channelId, postId, text)
                }
              }
            },
            enabled = newComment.isNotBlank(),
            modifier = Modifier.testTag("comment_send"),
          ) {
            Icon(Icons.Filled.Send, contentDescription = null)
          }
        }
      } else if (!commentsEnabled) {
        Text(
          stringResource(R.string.channel_comments_disabled),
          modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(12.dp),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    },
  ) { padding ->
    Column(Modifier.fillMaxSize().padding(padding)) {
      LazyColumn(
        state = listState,
        modifier = Modifier.weight(1f).fillMaxWidth().testTag("channel_post_screen"),
      ) {
        // ── Post header ──────────────────────────────────────────────────
        item {
          Column(
            Modifier
              .fillMaxWidth()
              .background(MaterialTheme.colorScheme.surfaceVariant)
              .padding(12.dp),
          ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text(
                text = if (post == null) "" else nameFor(authorNames, post.authorPubKey),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f),
              )
              post?.let {
                Text(
                  text = formatTimestamp(it.createdAtMs / 1000),
                  style = MaterialTheme.typography.labelSmall,
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
              }
            }
            Spacer(Modifier.height(4.dp))
            when {
              post == null -> Text(
                stringResource(R.string.channel_post_loading),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
              )
              // A deleted post shows only the tombstone text; its text and attachment are not
              // shown.
              post.deleted -> Text(
                stringResource(R.string.post_deleted_tombstone),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontStyle = FontStyle.Italic,
              )
              else -> {
                // A post with empty text but an attachment shows only the attachment.
                if (post.text.isNotEmpty()) {
                  Text(post.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("channel_post_text"))
                }
                if (!post.attachmentJson.isNullOrEmpty()) {
                  PostAttachment(post.attachmentJson!!)
                }
              }
            }
          }
          HorizontalDivider()
        }

        // ── Comments ─────────────────────────────────────────────────────
        val commentList = comments
        // Keys must be unique in a LazyColumn, so two comments sharing a commentId would fail; the
        // list and the shared state holders are passed so each item reads its own comment and can
        // open the dialogs.
        items(commentList.size, key = { commentList[it].commentId }) { index ->
          ChannelCommentListItem(
            commentList, index, myPubKeyState, myRoleState, authorNamesState,
            editingCommentState, editDraftState, deletingCommentState,
          )
        }
      }
    }
  }

  // Edit comment dialogue
  editingComment?.let { comment ->
    AlertDialog(
      onDismissRequest = { editingComment = null },
      title = {},
      text = {
        OutlinedTextField(
          value = editDraft,
          onValueChange = { editDraft = it },
          modifier = Modifier.fillMaxWidth().testTag("edit_comment_input"),
          label = { Text("Comment") },
        )
      },
      confirmButton = {
        TextButton(onClick = {
          val newText = editDraft.trim()
          editingComment = null
          scope.launch(Dispatchers.IO) {
            // The dialog closes before the save starts; the comment captured by let is used, so
            // clearing editingComment does not lose it. The trimmed draft is passed as it stands.
            saveCommentEdit(orchestrator, comment, newText)
          }
        }, modifier = Modifier.testTag("edit_comment_save")) {
          Text("Save")
        }
      },
      dismissButton = {
        TextButton(onClick = { editingComment = null }) { Text("Cancel") }
      },
    )
  }

  // Delete comment confirmation
  deletingComment?.let { comment ->
    AlertDialog(
      onDismissRequest = { deletingComment = null },
      title = {},
      text = {},
      confirmButton = {
        TextButton(onClick = {
          deletingComment = null
          scope.launch(Dispatchers.IO) {
            // As with edits, the captured comment is used after the holder is cleared, and the
            // call runs off the main thread.
            deleteCommentQuietly(orchestrator, comment)
          }
        }, modifier = Modifier.testTag("delete_comment_confirm")) {
          Text("Delete")
        }
      },
      dismissButton = {
        TextButton(onClick = { deletingComment = null }) { Text("Cancel") }
      },
    )
  }
}

/**
 * Returns the screen's resolved name, then the shared cache entry, then the first eight characters
 * of the key with an ellipsis; for example, a key starting "a1b2c3d4e5" with no known name gives
 * "a1b2c3d4…", and a key shorter than eight characters is shown whole.
 */
internal fun nameFor(authorNames: Map<String, String>, pubKey: String): String {
  return authorNames[pubKey] ?: ResolvedNameCache.get(pubKey) ?: "${pubKey.take(8)}…"
}

/** One comment: author, time and text, with edit and delete when [canEdit]. */
@Composable
internal fun CommentItem(
  comment: ChannelCommentEntity,
  canEdit: Boolean,
  authorName: String,
  onEdit: () -> Unit,
  onDelete: () -> Unit,
) {
  // Deleted comments stay stored as tombstones but are not shown.
  if (comment.deleted) return
  // The tag includes commentId, so each comment in the list can be told apart by its tag.
  Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).testTag("comment_${comment.commentId}")) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = authorName,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.weight(1f),
      )
      // A non-null editedAtMs adds the short edited label before the time, joined with " · ".
      if (comment.editedAtMs != null) {
        Text(
          stringResource(R.string.comment_edited_short) + " · ",
          style = MaterialTheme.typography.labelSmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      // Like the post header, the time is formatted from createdAtMs converted to seconds.
      Text(
        text = formatTimestamp(comment.createdAtMs / 1000),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    Text(comment.text, style = MaterialTheme.typography.bodyMedium)
    // canEdit is decided by the caller; this item only shows or hides the buttons and passes
    // clicks to onEdit and onDelete.
    if (canEdit) {
      Row {
        TextButton(onClick = onEdit, modifier = Modifier.testTag("comment_edit")) { Text(stringResource(R.string.edit)) }
        TextButton(onClick = onDelete, modifier = Modifier.testTag("comment_delete")) { Text(stringResource(R.string.delete)) }
      }
    }
  }
}
