/*
 * Builds a Compose screen for creating a group. The user types a name, ticks contacts from a list
 * that loads off the main thread, and gives each ticked contact a role. Ticks and roles live in
 * two state maps keyed by each contact's identityPubKey, and MemberRow writes changes back into
 * them through callbacks. On submit the name is trimmed, the ticked contacts are paired with their
 * roles, and the orchestrator's create runs on the IO dispatcher. Success pops the back stack;
 * failure logs, clears the busy flag and shows a toast.
 */
package com.jalrivan.app.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.model.Contact
import com.jalrivan.app.network.RelayConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Group create screen. Pick a name and a member set (each with a role) and
 * hand them to the group orchestrator to create the group.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCreateScreen(
    navController: NavController,
    container: AppContainer,
    relay: RelayConnection,
) {
    // The context is captured here so the coroutine below can build toasts and read strings.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on relay, so a new orchestrator is built only when a different relay instance is
    // passed in; recompositions with the same relay reuse the existing one.
    val orchestrator = remember(relay) { container.newGroupOrchestrator(relay) }

    var groupName by remember { mutableStateOf("") }
    // True from submit until create fails; while it is true the button is replaced by a spinner,
    // so a second tap cannot start another create.
    var isCreating by remember { mutableStateOf(false) }
    // Starts as an empty list, so the member list renders empty until loadGroupContacts returns on
    // the IO dispatcher; the load runs once for the life of this composition.
    val contacts by produceState(initialValue = emptyList<Contact>()) {
        value = withContext(Dispatchers.IO) { loadGroupContacts(container) }
    }
    // Maps identityPubKey to whether that contact is ticked; a missing key counts as not ticked.
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    // Holds only roles the user picked explicitly, and a missing key means MEMBER. Entries are not
    // removed on untick, so re-ticking a contact restores its earlier role, while submit ignores
    // the roles of unticked contacts.
    val rolesByPubKey = remember { mutableStateMapOf<String, GroupRole>() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { createGroupTitle() },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("nav_back"),
                    ) {
                        backIcon()
                    }
                },
            )
        },
    ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    modifier = Modifier.fillMaxWidth().testTag("group_name_input"),
                    label = { nameFieldLabel() },
                    singleLine = true,
                )
                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.group_members_admin_hint))
                Spacer(Modifier.height(8.dp))
                // weight(1f) gives the list the height left over after the fixed items above and
                // the button row below, so the button stays on screen even with a long list.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                ) {
                    // Keying rows by identityPubKey keeps each row's remembered state, such as its
                    // menu flag, attached to the same contact when the list changes.
                    items(
                        contacts,
                        key = { it.identityPubKey },
                    ) { c ->
                        val isSelected = selected[c.identityPubKey] == true
                        // The role falls back to MEMBER when none was picked, the same default
                        // that submit uses.
                        MemberRow(
                            contact = c,
                            checked = isSelected,
                            role = rolesByPubKey[c.identityPubKey] ?: GroupRole.MEMBER,
                            onCheckedChange = { selected[c.identityPubKey] = it },
                            onRoleChange = { rolesByPubKey[c.identityPubKey] = it },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (isCreating) {
                        CircularProgressIndicator()
                    } else {
                        // Contacts are paired with roles in list order. For example, with A ticked
                        // as READ_ONLY, B ticked with no pick and C unticked, picked is [A to
                        // READ_ONLY, B to MEMBER], and "  Team " is sent as "Team". isCreating is
                        // set before the launch so the spinner appears at once.
                        Button(
                            onClick = {
                                val trimmed = groupName.trim()
                                if (trimmed.isEmpty()) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.toast_group_name_required),
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                    return@Button
                                }
                                val picked = contacts
                                    .filter { selected[it.identityPubKey] == true }
                                    .map { it.identityPubKey to (rolesByPubKey[it.identityPubKey] ?: GroupRole.MEMBER) }
                                isCreating = true
                                // Creation runs off the main thread; UI updates hop back to Main.
                                scope.launch(Dispatchers.IO) {
                                    // runCatching routes any exception from create into the
                                    // failure branch instead of letting it escape the coroutine;
                                    // Compose state and Toast are touched only after switching to
                                    // Main.
                                    runCatching { orchestrator.create(trimmed, picked) }
                                        .onSuccess {
                                            withContext(Dispatchers.Main) {
                                                // isCreating is not reset here because the screen
                                                // leaves the back stack.
                                                navController.popBackStack()
                                            }
                                        }
                                        .onFailure {
                                            android.util.Log.w("JalriVan", "createGroup failed", it)
                                            withContext(Dispatchers.Main) {
                                                // Clearing the flag brings the button back, so the
                                                // user can retry with the same name and picks.
                                                isCreating = false
                                                Toast.makeText(
                                                    context,
                                                    context.getString(R.string.toast_group_create_failed),
                                                    Toast.LENGTH_SHORT,
                                                ).show()
                                            }
                                        }
                                }
                            },
                            modifier = Modifier.testTag("group_create_submit"),
                            enabled = groupName.isNotBlank(),
                        ) {
                            createButtonLabel()
                        }
                    }
                }
            }
    }
}

/**
 * Draws one contact row with a checkbox and, once the contact is ticked, a role dropdown. The row
 * owns only whether its menu is open. The ticked state and the role come from the caller, and
 * every change goes back through onCheckedChange or onRoleChange, so the caller's maps remain the
 * single source of truth.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MemberRow(
    contact: Contact,
    checked: Boolean,
    role: GroupRole,
    onCheckedChange: (Boolean) -> Unit,
    onRoleChange: (GroupRole) -> Unit,
) {
    // Whether the role menu is open; the dropdown's expand toggle sets it, and a dismiss or a role
    // pick clears it.
    var roleMenu by remember { mutableStateOf(false) }
    // Tapping anywhere on the row toggles the tick, the same as tapping the checkbox; the test tag
    // is built from the display name, not the key.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 4.dp)
            .testTag("group_pick_${contact.displayName}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(
            contact.displayName,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        if (checked) {
            // Role picker for a selected member; only non-admin roles are offered.
            ExposedDropdownMenuBox(
                expanded = roleMenu,
                onExpandedChange = { roleMenu = it },
            ) {
                // This read-only field shows the current role's label and anchors the menu; its
                // empty onValueChange means typing cannot change it.
                OutlinedTextField(
                    value = stringResource(roleLabelRes(role.name)),
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(0.45f),
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = roleMenu) },
                    singleLine = true,
                )
                ExposedDropdownMenu(
                    expanded = roleMenu,
                    onDismissRequest = { roleMenu = false },
                ) {
                    // A pick reports the role upward and closes the menu; picking the role already
                    // shown still calls onRoleChange.
                    listOf(GroupRole.MEMBER, GroupRole.READ_ONLY).forEach { candidate ->
                        DropdownMenuItem(
                            text = { Text(stringResource(roleLabelRes(candidate.name))) },
                            onClick = {
                                onRoleChange(candidate)
                                roleMenu = false
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Title text for the top bar.
 */
@Composable
private fun createGroupTitle() = Text(stringResource(R.string.create_group_title))

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and its content description comes from a
 * string resource for accessibility.
 */
@Composable
private fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))

/**
 * Label for the group name field.
 */
@Composable
private fun nameFieldLabel() = Text(stringResource(R.string.group_name_label))

/**
 * Text inside the submit button.
 */
@Composable
private fun createButtonLabel() = Text(stringResource(R.string.group_create_button))
