package com.jalrivan.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Callbacks and small composables of the channel settings screen:
// the avatar, description, visibility, invite link, add and handle-connect actions.

internal fun onNameChange(nameState: MutableState<String>, it: String) {
    setName(nameState, it)
}

internal fun onPickAvatarClick(onPickAvatar: () -> Unit) {
    onPickAvatar()
}

@Composable
internal fun RowScope.AvatarButtonLabel(
    avatarUploadingState: MutableState<Boolean>,
    avatarUriState: MutableState<String?>
) {
    // Uploading takes precedence, so the label shows progress even when an avatar already exists.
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
    // Null means no avatar, so the button label goes back to the upload text.
    setAvatarUri(avatarUriState, null)
}

internal fun onDescriptionChange(descriptionState: MutableState<String>, it: String) {
    setDescription(descriptionState, it)
}

internal fun onPublicChange(publicState: MutableState<Boolean>, value: Boolean) {
    setPublic(publicState, value)
}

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
    // The four values are read here, before the IO coroutine starts, so the save uses what the
    // form held at the click; edits made while it runs are not included.
    scope.launch(Dispatchers.IO) {
        saveChannel(orchestrator, channelId, name, description, avatarUri, publicChannel, snackbarHostState, context)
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
    // The clipboard is written before the launch. Only the confirmation snackbar runs in the
    // coroutine, so the click does not wait on it.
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
    // Editing the input clears the last add result, so an old message is never shown next to new
    // text.
    setInviteInput(inviteInputState, it)
    setInviteMessage(inviteMessageState, "")
}

@Composable
internal fun InviteMessageText(inviteMessageState: MutableState<String>) {
    Text(getInviteMessage(inviteMessageState))
}

internal fun onAddClick(
    scope: CoroutineScope,
    inviteInputState: MutableState<String>,
    addingState: MutableState<Boolean>,
    inviteMessageState: MutableState<String>,
    context: Context,
    snackbarHostState: SnackbarHostState,
    connection: RelayConnection,
    membersState: MutableState<*>,
    orchestrator: ChannelOrchestrator,
    channelId: String
) {
    val input = getInviteInput(inviteInputState).trim()
    // Blank or whitespace-only input returns here without setting the adding flag or clearing the
    // previous message.
    if (input.isEmpty()) {
        return
    }
    // The flag is set and the old message is cleared before the launch, so the button shows the
    // spinner and the stale text disappears at once.
    setAdding(addingState, true)
    setInviteMessage(inviteMessageState, "")
    scope.launch {
        addMember(
            input, context, snackbarHostState, connection, inviteMessageState,
            addingState, membersState, orchestrator, channelId, inviteInputState
        )
    }
}

@Composable
internal fun RowScope.AddButtonContent(addingState: MutableState<Boolean>) {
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
    // Editing the handle clears the last format or connect message.
    setHandleInput(handleInputState, it)
    setHandleMessage(handleMessageState, "")
}

@Composable
internal fun HandleMessageText(handleMessageState: MutableState<String>) {
    Text(getHandleMessage(handleMessageState))
}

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
    resultState: MutableState<*>
) {
    val handle = getHandleInput(handleInputState).trim()
    if (!regex.matches(handle)) {
        setHandleMessage(handleMessageState, context.getString(R.string.err_handle_format))
        return
    }
    // The format is checked before the identity is loaded. Without keys, only a message is shown:
    // the connecting flag stays unchanged and no coroutine starts.
    val identity = container.keyStore.loadIdentity()
    if (identity == null) {
        setHandleMessage(handleMessageState, context.getString(R.string.err_no_keys))
        return
    }
    setConnecting(connectingState, true)
    // The handle is checked against the whole regex only after trimming, so stray spaces around a
    // valid handle do not fail the format check.
    scope.launch(Dispatchers.Default) {
        connectHandle(
            connection, handle, channelId, identity, container, snackbarHostState,
            context, connectingState, resultState, handleInputState
        )
    }
}
