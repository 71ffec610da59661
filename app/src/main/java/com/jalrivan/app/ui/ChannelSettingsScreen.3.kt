package com.jalrivan.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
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
import com.jalrivan.app.ui.components.MeshAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
                // Scaffold padding is applied first, then imePadding keeps focused fields above
                // the keyboard. The 16dp padding comes after verticalScroll, so it sits inside the
                // scrolled content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                        .testTag("channel_settings_screen")
                ) {
                    // The handle line and its spacer are shown only once a handle is known.
                    lHandle.value?.let { h ->
                        Text(
                            text = "@$h",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.testTag("channel_details_handle"),
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                    // A null count leaves just the label. A count of 12 gives "<subscribers label>
                    // · 12".
                    val subsStr = lSubs.value?.let { " · $it" } ?: ""
                    Text(
                        text = "${stringResource(R.string.channel_subscribers)}$subsStr",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.testTag("channel_details_subcount"),
                    )
                    Spacer(Modifier.height(12.dp))
                // Everything up to the delete button is shown only when showAdminTools is true.
                if (showAdminTools) {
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
                            // Disabled while an upload is running, so a second pick can't start
                            // over it.
                            TextButton(
                                onClick = { onPickAdminAvatar() },
                                enabled = !lAvatarBusy.value,
                                modifier = Modifier.testTag("channel_admin_avatar_upload"),
                            ) {
                                // Three label states: uploading while busy, "upload" with no
                                // avatar, and "change" once one is set.
                                Text(
                                    stringResource(
                                        if (lAvatarBusy.value) R.string.channel_avatar_uploading
                                        else if (lAdminAvatar.value == null) R.string.channel_avatar_upload
                                        else R.string.channel_avatar_change
                                    ),
                                )
                            }
                            // Remove is offered only when an avatar is set.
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
                        Switch(
                            checked = lComments.value,
                            onCheckedChange = { lComments.value = it },
                            modifier = Modifier.testTag("channel_admin_comments_switch"),
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = {
                            sc.launch {
                                try {
                                    orchestrator.updateChannelIdentity(
                                        channelIdB64 = channelId,
                                        name = lAdminName.value.takeIf { it.isNotBlank() },
                                        description = lAdminDesc.value.takeIf { it.isNotBlank() },
                                        avatarId = lAdminAvatar.value,
                                        commentsEnabled = lComments.value,
                                    )
                                    snackbarHostState.showSnackbar(context.getString(R.string.channel_admin_saved))
                                } catch (t: Throwable) {
                                    // The exception's own message is preferred and the generic
                                    // text is used only when it has none.
                                    snackbarHostState.showSnackbar(t.message ?: context.getString(R.string.channel_admin_error_generic))
                                }
                            }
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
                    val link = lInviteLink.value
                    // Share and copy appear only once a link exists. Until then only the
                    // "creating" text is shown.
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
                    // With a single admin every demote button is disabled, so the last admin can't
                    // be picked as a demotion target from here.
                    val canRemove = admins.size > 1
                    admins.forEach { fp ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        ) {
                            // The admin's fingerprint doubles as the avatar name and the visible
                            // label when no display name is known.
                            MeshAvatar(name = lAdminNames.value[fp] ?: fp, publicKeyHex = fp, size = 36.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = lAdminNames.value[fp] ?: fp,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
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
                        OutlinedTextField(
                            value = lAdminAddInput.value,
                            onValueChange = {
                                lAdminAddInput.value = it
                                if (lAdminAddError.value.isNotEmpty()) lAdminAddError.value = ""
                            },
                            label = { Text("zeroid1…") },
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
                        TextButton(
                            enabled = !lAdminAddBusy.value,
                            onClick = {
                                val raw = lAdminAddInput.value.trim()
                                if (raw.isEmpty()) return@TextButton
                                sc.launch {
                                    // While busy, both the input and the button are disabled, and
                                    // the button label switches to the busy text.
                                    lAdminAddBusy.value = true
                                    lAdminAddError.value = ""
                                    try {
                                        // Decoding runs on the IO dispatcher. Only targetId
                                        // returns to the caller's context for the network call and
                                        // the state updates.
                                        val targetId = withContext(Dispatchers.IO) {
                                            // Accept "zeroid1..." identity forms or raw hex.
                                            val needsDecode = raw.startsWith("zeroid1") || raw.length > 40
                                            if (needsDecode) {
                                                // A decode failure of any kind is replaced with the
                                                // localized "invalid" message, so the field never
                                                // shows the decoder's own error text.
                                                try { IdentityId.decodeIdentity(raw).bytes.toHex() }
                                                catch (t: Throwable) { throw IllegalArgumentException(context.getString(R.string.add_admin_error_invalid)) }
                                            } else raw.lowercase().also { hex ->
                                                IdentityId.fingerprint(hex.hexToBytes())
                                            }
                                        }
                                        connection.promoteChannelAdmin(
                                            channelIdBase64 = channelId,
                                            targetIdentityIdHex = targetId,
                                        )
                                        // Add the new admin to the shown admin list right away.
                                        val current = orchestrator.getAdminIdentityIds(channelId)
                                        lAdminIds.value =
                                            if (targetId in current) current else (current + targetId)
                                        lAdminAddInput.value = ""
                                        snackbarHostState.showSnackbar(context.getString(R.string.add_admin_success))
                                    } catch (t: Throwable) {
                                        // The error stays under the field until the next edit
                                        // clears it (see onValueChange above).
                                        lAdminAddError.value = t.message ?: context.getString(R.string.add_admin_error_invalid)
                                    } finally {
                                        // Reset in finally so a failed promote doesn't leave the
                                        // add controls disabled.
                                        lAdminAddBusy.value = false
                                    }
                                }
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
                    Button(
                        enabled = !lAdminHandleBusy.value,
                        onClick = {
                            val candidate = lAdminHandle.value.trim()
                            if (!handleRe.matches(candidate)) {
                                lAdminHandleError.value = context.getString(R.string.signup_error_handle_invalid)
                                return@Button
                            }
                            sc.launch {
                                lAdminHandleBusy.value = true
                                lAdminHandleError.value = ""
                                try {
                                    // Without a session identity there is nothing to register the
                                    // handle for, so the attempt fails before any IO.
                                    val myHex = container.sessionManager.identityHex
                                        ?: throw IllegalStateException(context.getString(R.string.signup_error_generic))
                                    withContext(Dispatchers.IO) {
                                        // This throws if the registrar is null or if the call
                                        // itself returns null. Both cases surface as the generic
                                        // signup error under the handle field.
                                        container.channelHandleRegistrar?.registerChannelHandleForMuOnly(
                                            channelIdB64 = channelId,
                                            handle = candidate,
                                            muIdentityHex = myHex,
                                        ) ?: throw IllegalStateException(context.getString(R.string.signup_error_generic))
                                    }
                                    // The header "@handle" at the top changes only after
                                    // registration succeeds. The input is then cleared for another
                                    // claim.
                                    lHandle.value = candidate
                                    lAdminHandle.value = ""
                                    snackbarHostState.showSnackbar(context.getString(R.string.channel_handle_claimed_msg))
                                } catch (t: Throwable) {
                                    lAdminHandleError.value = t.message ?: context.getString(R.string.signup_error_generic)
                                } finally {
                                    // Busy is reset in finally, so the field and button come back
                                    // even after a failure.
                                    lAdminHandleBusy.value = false
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("channel_admin_register_handle"),
                    ) {
                        val label = when {
                            lAdminHandleBusy.value -> stringResource(R.string.signup_claiming)
                            else -> stringResource(R.string.channel_handle_claim)
                        }
                        Text(label)
                    }

                    Spacer(Modifier.height(16.dp)); HorizontalDivider(); Spacer(Modifier.height(16.dp))
                    // The count comes from the loaded list size. While the list is still null
                    // (loading) the heading shows no number.
                    Text(
                        text = "${stringResource(R.string.channel_subscribers)}${lAdminSubsList.value?.size?.let { " · $it" } ?: ""}",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.testTag("channel_admin_subscribers_heading"),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Null means still loading, and an empty list means loaded with no
                    // subscribers. The two get different texts.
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
                                // Subscribers without a known display name are shown by their raw
                                // fingerprint.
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
                    // The comparison is on the exact string "CREATOR", so any other role value,
                    // including a plain admin, gets no delete button.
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
                // Admin tools and the unsubscribe button are mutually exclusive: an admin sees no
                // unsubscribe option here.
                if (!showAdminTools) {
                    Button(
                        onClick = {
                            sc.launch {
                                // An unsubscribe failure is swallowed, and onLeaveChannel runs
                                // either way, so tapping the button always leaves the screen.
                                runCatching { orchestrator.unsubscribeChannel(channelId) }
                                onLeaveChannel()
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
