/*
 * Shows one group's members along with the controls that fit the viewer's role. Everything shown
 * comes from the local `reload`, which reads the group row and checks its signature. It then
 * refreshes the member, role, creator, open-join and contact state that the list below renders
 * from. `reload` runs on every resume and again after each admin action, the open-join switch and
 * self-revoke. Two effects fill in data lazily: one builds the admin invite link once, and the
 * other resolves @unames for members and requesters who have no contact name. Leave and delete go
 * through confirmation dialogs that return to the chat list when the call returns.
 */
package com.jalrivan.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.db.GroupMemberEntity
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.components.MeshBackIcon
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Member list for a group, loaded from the verified group state:
 *  - ADMIN additionally sees the invite link, the open-join toggle and
 *    pending join requests.
 *  - Everyone sees the mute toggle and a "Leave group" button; the
 *    group's creator also gets a "Delete group" button.
 */
@Composable
fun GroupMembersScreen(
    navController: NavController,
    container: AppContainer,
    identity: Identity,
    groupId: String,
) {
    // Scope tied to this composition, and every action below launches on it. Work that is still
    // running is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Own encoded public key, compared against member and requester keys throughout. It picks the
    // own-name branch in nameFor, the self-revoke case in the admin menu and whether the delete
    // button is shown.
    val myPubKey = remember(identity) { identity.identityKey.encodedPublicKey() }
    // Rebuilt only when the identity changes. The uname lookups and the orchestrator both go
    // through this relay.
    val relay = remember(identity) { container.coreRelay(identity) }
    // Keyed on the relay, so a new identity yields a new relay and, in turn, a new orchestrator.
    val orchestrator = remember(relay) { container.newGroupOrchestrator(relay) }

    // Filled by reload straight from the group store. Until the first reload finishes, the list is
    // empty.
    val members = remember { mutableStateOf<List<GroupMemberEntity>>(emptyList()) }
    // Compared against "ADMIN" to show the admin rows. It stays "MEMBER" until reload finds a
    // verified group row, so admin controls never appear for unverified state.
    val myRole = remember { mutableStateOf<String?>("MEMBER") }
    // Creator public key from the verified row. It is empty when the row is unverified or has no
    // creator, and empty means no creator is bound, which switches the admin menu logic below.
    val createdBy = remember { mutableStateOf<String?>("") }
    // Null means the link is not built yet. Once set, it is never cleared while the screen is
    // composed, which keeps the link effect from building it twice.
    var inviteUri by remember { mutableStateOf<String?>(null) }
    // Holds the switch position. It is set optimistically on toggle and then overwritten by the
    // next reload from the signed state.
    val openJoin = remember { mutableStateOf(false) }
    // True while setOpenJoin runs. It disables the switch so toggles cannot overlap.
    val openJoinBusy = remember { mutableStateOf(false) }
    /// pubKey -> contact display name, refreshed on every reload.
    val contactsByPub = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    /// "Leave group" dialog state. [leaveInProgress] disables the
    /// dialog buttons while the leave is running.
    val showLeaveDialogState = remember { mutableStateOf(false) }
    var showLeaveDialog by showLeaveDialogState
    // Also blocks outside-tap dismissal, so the dialog stays open until the leave coroutine
    // finishes.
    val leaveInProgressState = remember { mutableStateOf(false) }
    var leaveInProgress by leaveInProgressState
    /// Creator-only "Delete group" dialog state.
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    // Follows the same pattern as leaveInProgress: it disables both buttons and outside dismissal
    // while deleteGroup runs.
    val deleteInProgressState = remember { mutableStateOf(false) }
    var deleteInProgress by deleteInProgressState
    /// pubKey -> @uname cache populated from relay lookups for
    /// non-contact members. Avoids re-fetching the same uname every
    /// time the screen recomposes. Resolved names take precedence over
    /// the truncated pubkey fallback.
    val resolvedNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    /// Per-group mute state, read from the mute store.
    val muted = remember { mutableStateOf(container.muteStore.isGroupMuted(groupId)) }

    // Loads everything the list renders. Role, creator and open-join come only from a row whose
    // signature verifies, while the member list and contacts are read regardless. Actions never
    // patch this state by hand; they call reload afterwards and rely on the re-read.
    suspend fun reload() = reload(container, groupId, myRole, createdBy, openJoin, members, contactsByPub)

    /// Own name, then a non-blank contact name, then a resolved
    /// @uname, then the truncated pubkey.
    fun nameFor(pubKey: String): String = nameForPubKey(myPubKey, identity, contactsByPub, resolvedNames, pubKey)

    /// Re-fetch on resume so changes that arrived while the screen
    /// was in the background are reflected.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // There is no separate initial load. The first ON_RESUME, delivered when the screen
        // reaches the resumed state, performs it on the composition scope.
        scope.launch { reload() }
    }

    val clipboard = LocalClipboardManager.current
    // Pending requests for all groups, collected as state. They are narrowed to this group on
    // every recomposition.
    val pendingJoinsRaw by container.pendingJoinRequests.collectAsState()
    val pendingForGroup = pendingJoinsRaw.filter { it.groupId == groupId }

    /// Admin-only: build the invite link once, off the main thread.
    LaunchedEffect(myRole.value, groupId) {
        // Skips non-admins and an already built link. The effect restarts when the role changes,
        // so an ADMIN role found by a later reload still triggers the build.
        if (myRole.value != "ADMIN" || inviteUri != null) return@LaunchedEffect
        // The link is built on the Default dispatcher. A null result leaves the "building" text in
        // place until the effect runs again.
        val link = withContext(Dispatchers.Default) {
            buildInviteLink(groupId, myPubKey, identity)
        }
        if (link != null) inviteUri = link
    }

    // Sets rather than lists are the effect keys. The lookup effect then restarts only when the
    // set of keys or the contact map changes, not when order changes or on an unrelated
    // recomposition.
    val memberPubSet = members.value.map { it.pubKey }.toSet()
    val pendingPubSet = pendingForGroup.map { it.fromPubKey }.toSet()
    val contactsSnapshot = contactsByPub.value
    LaunchedEffect(memberPubSet, pendingPubSet, contactsSnapshot) {
        // Starts from the existing cache, so a key resolved once is never looked up again. A blank
        // or timed-out result is not stored and is tried again on the effect's next run.
        val acc = resolvedNames.value.toMutableMap()
        // Members and requesters are merged into one set, so a key in both lists is looked up only
        // once.
        for (pk in (members.value.map { it.pubKey } + pendingForGroup.map { it.fromPubKey }).toSet()) {
            if (pk == myPubKey) continue
            if (acc.containsKey(pk)) continue
            // Keys with a non-blank contact name are skipped, because nameFor prefers the contact
            // name anyway.
            if (!contactsByPub.value[pk].isNullOrBlank()) continue
            // Each lookup is capped at 5 seconds and the keys run one after another. Three lookups
            // that all stall delay the write-back by about 15 seconds.
            val uname = kotlinx.coroutines.withTimeoutOrNull(5_000) { lookupUsername(relay, pk) }
            if (!uname.isNullOrBlank()) acc[pk] = "@$uname"
        }
        // All new names land in one write at the end, and only if something was added. The list
        // then recomposes once rather than once per key.
        if (acc != resolvedNames.value) resolvedNames.value = acc
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.admin_members),
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, modifier = Modifier.testTag("nav_back")) { MeshBackIcon() }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).testTag("group_members_screen")) {
            // Everything in this block is shown only while the verified role is ADMIN.
            if (myRole.value == "ADMIN") {
                item {
                    Text(
                        text = stringResource(R.string.admin_invite_link_label),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // Placeholder shown until the invite effect sets the link.
                if (inviteUri == null) {
                    item {
                        Text(
                            text = stringResource(R.string.admin_building_invite),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                    }
                } else {
                    item {
                        // Lets the user select and copy the link text by hand, as well as through
                        // the buttons below.
                        SelectionContainer {
                            Text(
                                text = inviteUri.orEmpty(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp)
                                    .testTag("group_invite_link_text"),
                            )
                        }
                    }
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Shares the link as plain text through the system chooser. orEmpty is
                            // needed because inviteUri is a delegated var that cannot be
                            // smart-cast to non-null.
                            Button(
                                onClick = {
                                    val send = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, inviteUri.orEmpty())
                                    }
                                    context.startActivity(
                                        Intent.createChooser(send, context.getString(R.string.admin_share_invite_chooser)),
                                    )
                                },
                                modifier = Modifier.weight(1f).testTag("group_invite_share_button"),
                            ) { Text(stringResource(R.string.admin_share_invite)) }
                            Spacer(Modifier.width(12.dp))
                            // Puts the same link on the clipboard as an AnnotatedString.
                            OutlinedButton(
                                onClick = { clipboard.setText(AnnotatedString(inviteUri.orEmpty())) },
                                modifier = Modifier.weight(1f).testTag("group_invite_copy_button"),
                            ) { Text(stringResource(R.string.admin_copy_invite)) }
                        }
                    }
                }
                /// Admin-only "Open join" toggle.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .testTag("group_open_join_row"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = stringResource(R.string.admin_open_join),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = stringResource(R.string.admin_open_join_hint),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // The new value is shown at once and the switch is disabled. Then
                        // setOpenJoin runs, and any failure is swallowed by runCatching. reload
                        // then rewrites openJoin from the stored signed state, so if that state
                        // did not change, the switch returns to its earlier position.
                        Switch(
                            checked = openJoin.value,
                            enabled = !openJoinBusy.value,
                            onCheckedChange = { newValue ->
                                openJoin.value = newValue
                                openJoinBusy.value = true
                                scope.launch {
                                    runCatching { orchestrator.setOpenJoin(groupId, newValue) }
                                    // The busy flag is cleared before reload starts, so the switch
                                    // is enabled again while the reload is still reading.
                                    openJoinBusy.value = false
                                    reload()
                                }
                            },
                            modifier = Modifier.testTag("group_open_join_switch"),
                        )
                    }
                    HorizontalDivider()
                }
            }
            // Rows are keyed by public key, and LazyColumn keys must be unique, so the list may
            // hold each key only once. Admin rows get a "· admin" suffix after the name from
            // nameFor. Non-admin viewers see no trailing controls at all.
            items(members.value, key = { it.pubKey }) { member ->
                ListItem(
                    headlineContent = {
                        Text(nameFor(member.pubKey) + if (member.role == "ADMIN") "  · admin" else "")
                    },
                    trailingContent = {
                        if (myRole.value != "ADMIN") return@ListItem
                        val creator = createdBy.value.orEmpty()
                        val t = member.pubKey
                        val createdBound = creator.isNotEmpty()
                        if (createdBound && t == creator) {
                            // Target is the creator: only
                            // self-revoke is offered.
                            if (t == myPubKey) {
                                // Shown only when a creator is bound and this row is the viewer's
                                // own, letting the creator revoke their own admin role before the
                                // list reloads. For example, with creator C, viewer C sees this icon
                                // on row C, and another admin A sees no control on row C.
                                IconButton(modifier = Modifier.testTag("group_member_revoke_self"), onClick = {
                                    scope.launch {
                                        RevokeAction.applyAndPersist(container, orchestrator, groupId, t)
                                        reload()
                                    }
                                }) { Icon(Icons.Default.Close, contentDescription = null) }
                            }
                        } else {
                            // No creator bound yet, or the target is not the
                            // creator: render the full menu, each item
                            // gated separately.
                            var menuOpen by remember { mutableStateOf(false) }
                            // Reached when no creator is bound or when this row is not the creator.
                            // createdBound is passed to each gate, and a menu item is enabled only
                            // when its gate returns success.
                            Box {
                                IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("group_member_menu_${t.take(12)}")) {
                                    Icon(Icons.Default.MoreVert, contentDescription = null)
                                }
                                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                    // Promote is offered only for non-admins and Revoke only for
                                    // admins, so each menu holds exactly one of the two, plus Ban.
                                    if (member.role != "ADMIN") {
                                        val result = PromoteAction.gate(createdBound, myPubKey, t)
                                        DropdownMenuItem(
                                            text = { Text("Promote to admin") },
                                            enabled = result.isSuccess,
                                            onClick = {
                                                scope.launch {
                                                    // The menu closes right away, before the action
                                                    // finishes, and reload refreshes roles once it
                                                    // completes.
                                                    PromoteAction.applyAndPersist(container, orchestrator, groupId, t)
                                                    reload()
                                                }
                                                menuOpen = false
                                            },
                                        )
                                    }
                                    if (member.role == "ADMIN") {
                                        val result = RevokeAction.gate(createdBound, myPubKey, t)
                                        DropdownMenuItem(
                                            text = { Text("Revoke admin") },
                                            enabled = result.isSuccess,
                                            onClick = {
                                                scope.launch {
                                                    RevokeAction.applyAndPersist(container, orchestrator, groupId, t)
                                                    reload()
                                                }
                                                menuOpen = false
                                            },
                                        )
                                    }
                                    // Ban has no gate and is enabled whenever the menu is shown.
                                    DropdownMenuItem(
                                        text = { Text("Ban from group") },
                                        onClick = {
                                            scope.launch {
                                                // The list is re-read afterwards, so the row
                                                // reflects whatever BanAction persisted.
                                                BanAction.applyAndPersist(container, orchestrator, groupId, t)
                                                reload()
                                            }
                                            menuOpen = false
                                        },
                                    )
                                }
                            }
                        }
                    },
                )
            }
            /// Group-scoped pending join requests, shown to admins
            /// only when at least one request is pending.
            if (myRole.value == "ADMIN" && pendingForGroup.isNotEmpty()) {
                // The header and request rows appear only for admins with at least one request for
                // this group.
                item {
                    Text(
                        text = stringResource(R.string.pending_requests_section),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(16.dp),
                    )
                }
                // Keyed by requester key. The two dialog flags are remembered per key, so each row
                // keeps its own dialog state.
                items(pendingForGroup, key = { it.fromPubKey }) { req ->
                    var approveDialogOpen by remember(req.fromPubKey) { mutableStateOf(false) }
                    var declineDialogOpen by remember(req.fromPubKey) { mutableStateOf(false) }
                    // The age line treats receivedAt as epoch seconds, since it is compared with
                    // currentTimeMillis divided by 1000. For example, 150 s gives "2 min ago",
                    // 7,300 s gives "2 h ago" and 90,000 s gives "1 d ago". Anything under 60,
                    // including a negative age, shows "just now".
                    ListItem(
                        headlineContent = {
                            Text(nameFor(req.fromPubKey))
                        },
                        supportingContent = {
                            val ago = (System.currentTimeMillis() / 1000L) - req.receivedAt
                            Text(
                                if (ago < 60) "just now"
                                else if (ago < 3600) "${ago / 60} min ago"
                                else if (ago < 86400) "${ago / 3600} h ago"
                                else "${ago / 86400} d ago",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        trailingContent = {
                            /// An AlertDialog gates approve / decline so a
                            /// stray tap can't silently add a member or
                            /// drop a request.
                            Column {
                                // Test tags carry the first 12 characters of the requester key to
                                // tell the rows apart.
                                Button(
                                    onClick = { approveDialogOpen = true },
                                    modifier = Modifier.testTag("group_pending_approve_${req.fromPubKey.take(12)}"),
                                ) { Text(stringResource(R.string.pending_approve)) }
                                OutlinedButton(
                                    onClick = { declineDialogOpen = true },
                                    modifier = Modifier.testTag("group_pending_decline_${req.fromPubKey.take(12)}"),
                                ) { Text(stringResource(R.string.pending_decline)) }
                            }
                        },
                    )
                    if (approveDialogOpen) {
                        AlertDialog(
                            onDismissRequest = { approveDialogOpen = false },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            // The dialog closes as soon as the coroutine is
                                            // launched, not when approval finishes. The member
                                            // list is reloaded once the approval returns.
                                            acceptJoinRequest(
                                                orchestrator, groupId, req, container,
                                                myRole, createdBy, openJoin, members, contactsByPub,
                                            )
                                        }
                                        approveDialogOpen = false
                                    },
                                    modifier = Modifier.testTag("group_pending_approve_confirm"),
                                ) { Text(stringResource(R.string.pending_approve)) }
                            },
                            dismissButton = {
                                TextButton(onClick = { approveDialogOpen = false }) {
                                    Text(stringResource(R.string.cancel))
                                }
                            },
                            title = { Text(stringResource(R.string.pending_approve_confirm_title)) },
                            text = { Text(stringResource(R.string.pending_approve_confirm_body)) },
                        )
                    }
                    if (declineDialogOpen) {
                        AlertDialog(
                            onDismissRequest = { declineDialogOpen = false },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        scope.launch {
                                            // Deletes the request by requester key alone, with no
                                            // group id passed.
                                            container.deletePendingJoin(req.fromPubKey)
                                        }
                                        declineDialogOpen = false
                                    },
                                    modifier = Modifier.testTag("group_pending_decline_confirm"),
                                ) { Text(stringResource(R.string.pending_decline)) }
                            },
                            dismissButton = {
                                TextButton(onClick = { declineDialogOpen = false }) {
                                    Text(stringResource(R.string.cancel))
                                }
                            },
                            title = { Text(stringResource(R.string.pending_decline_confirm_title)) },
                            text = { Text(stringResource(R.string.pending_decline_confirm_body)) },
                        )
                    }
                }
            }
            // The mute row is shown to every role.
            item {
                // Per-group mute toggle.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("group_mute_row"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.mute_notifications),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f),
                    )
                    // The change callback writes the store and updates local state together. The
                    // store itself is read only once, when muted is first remembered.
                    Switch(
                        checked = muted.value,
                        onCheckedChange = { v ->
                            muted.value = v
                            container.muteStore.setGroupMuted(groupId, v)
                        },
                        modifier = Modifier.testTag("group_mute_switch"),
                    )
                }
                HorizontalDivider()
            }
            // Leave is shown to every role, and tapping it only opens the confirmation dialog.
            item {
                HorizontalDivider()
                TextButton(
                    onClick = { showLeaveDialog = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .testTag("group_leave_button"),
                ) { Text(stringResource(R.string.leave_group)) }
            }
            /// Only the group's creator may delete it.
            if (createdBy.value == myPubKey) {
                // Visible only when the verified creator key equals the viewer's own key.
                item {
                    TextButton(
                        onClick = { showDeleteDialog = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .testTag("group_delete_button"),
                    ) { Text(stringResource(R.string.delete_group)) }
                }
            }
        }
    }

    // The dialogs sit outside the Scaffold, so they overlay the whole screen.
    if (showLeaveDialog) {
        AlertDialog(
            onDismissRequest = { if (!leaveInProgress) showLeaveDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !leaveInProgress,
                    onClick = {
                        leaveInProgress = true
                        scope.launch {
                            // To the chat list: the group chat below would fetch the group and store it again.
                            leaveGroup(navController, orchestrator, groupId, leaveInProgressState, showLeaveDialogState)
                        }
                    },
                    modifier = Modifier.testTag("group_leave_confirm"),
                ) { Text(stringResource(R.string.leave)) }
            },
            dismissButton = {
                TextButton(
                    enabled = !leaveInProgress,
                    onClick = { showLeaveDialog = false },
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.leave_group)) },
            text = { Text(stringResource(R.string.leave_group_confirm_body)) },
        )
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!deleteInProgress) showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !deleteInProgress,
                    onClick = {
                        deleteInProgress = true
                        scope.launch {
                            deleteGroupAndNavigate(navController, orchestrator, groupId, deleteInProgressState, showDeleteDialogState)
                        }
                    },
                    modifier = Modifier.testTag("group_delete_confirm"),
                ) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(
                    enabled = !deleteInProgress,
                    onClick = { showDeleteDialog = false },
                ) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.delete_group)) },
            text = { Text(stringResource(R.string.delete_group_confirm_body)) },
        )
    }
}

internal suspend fun reload(
    container: AppContainer,
    groupId: String,
    myRole: MutableState<String?>,
    createdByPubKey: MutableState<String?>,
    openJoin: MutableState<Boolean>,
    members: MutableState<List<GroupMemberEntity>>,
    contactsByPub: MutableState<Map<String, String>>,
) {
    // verify the signed state before trusting any of it; a row
    // whose signature doesn't check out is treated as missing.
    val storedGroup = container.groupStore.getGroup(groupId)
    // Verification uses the admin key named inside the parsed state itself. A parse error or a
    // verify exception falls back to false, and so does a missing row.
    val verified = storedGroup?.let {
        runCatching {
            val parsed = GroupStateCodec.parse(it.stateJson)
            GroupStateCodec.verify(it.stateJson, it.stateSigB64, parsed.signedByAdminPubKey)
        }.getOrDefault(false)
    } ?: false
    // Null unless verified. For a missing or bad row, the three fields below fall back to
    // MEMBER, an empty creator and open-join off.
    val verifiedGroup = storedGroup?.takeIf { verified }
    myRole.value = verifiedGroup?.myRole ?: "MEMBER"
    createdByPubKey.value = verifiedGroup?.createdByPubKey ?: ""
    // The state JSON is parsed again here instead of reusing the parse from the check. A parse
    // failure leaves open-join off.
    openJoin.value = verifiedGroup?.let {
        runCatching { GroupStateCodec.parse(it.stateJson).openJoin }
            .getOrDefault(false)
    } ?: false
    // Logs only the first eight characters of the group id, together with the derived role and
    // flags.
    android.util.Log.w(
        "AppContainer",
        "reload group=${groupId.take(8)} verifiedGe=${verifiedGroup != null} myRole=${myRole.value} openJoin=${openJoin.value}",
    )
    // Read without any signature check, so members still show when role and creator fell back
    // to their defaults.
    members.value = container.groupStore.listMembers(groupId)
    val contacts = container.keyStore.loadContacts()
    // Keyed by identity public key. With duplicate keys, associate keeps the later contact's
    // name.
    contactsByPub.value = contacts.associate { it.identityPubKey to it.displayName }
}

/// Own name, then a non-blank contact name, then a resolved
/// @uname, then the truncated pubkey.
internal fun nameForPubKey(
    myPubKey: String,
    identity: Identity,
    contactsByPub: MutableState<Map<String, String>>,
    resolvedNames: MutableState<Map<String, String>>,
    pubKey: String,
): String {
    // For the viewer's own key, this uses the identity's display name, or if that is blank,
    // the first 12 characters plus an ellipsis. For example, a blank name with a 64-character
    // key shows 13 characters.
    if (pubKey == myPubKey) return identity.displayName.ifBlank { pubKey.take(12) + "…" }
    // A contact with a blank name is skipped, so the resolved @uname or the truncated key is
    // used instead.
    contactsByPub.value[pubKey]?.takeIf { it.isNotBlank() }?.let { return it }
    // resolvedNames is filled by the screen's lookup effect. A non-contact member first shows as
    // a truncated key and switches to @uname once the lookup returns.
    return resolvedNames.value[pubKey] ?: (pubKey.take(12) + "…")
}
