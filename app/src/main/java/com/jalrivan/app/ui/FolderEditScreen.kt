/*
 * Lets the user create a conversation folder or edit an existing one by giving it a name and
 * ticking chats from the unified chat list. The chat list comes from a ChatListViewModel, and the
 * chosen chats are tracked in a map keyed by "kind:id" strings. On save, the ticked keys are
 * turned back into FolderMember values and written through folderStore.upsert. Delete and save
 * both leave the screen by popping the back stack.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.compose.runtime.LaunchedEffect
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.folders.Folder
import com.jalrivan.app.folders.FolderMember
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.components.MeshAvatar
import com.jalrivan.app.ui.components.MeshTopBar
import java.util.UUID

/**
 * Create or edit a conversation folder. A name plus a selection of chats —
 * DMs, groups and channels, all of which the unified list already shows.
 */
@Composable
fun FolderEditScreen(
    navController: NavController,
    container: AppContainer,
    identity: Identity,
    folderId: String,
) {
    // The route argument "new" means create mode, so there is no stored folder to load and no
    // delete action.
    val isNew = folderId == "new"
    // Keyed on folderId, so the store lookup runs once per folder id rather than on every
    // recomposition. If the store has no folder for the id, the result is null, so the name starts
    // empty and save creates a fresh id.
    val existing = remember(folderId) {
        if (isNew) null else container.folderStore.get(folderId)
    }

    // The factory builds the ViewModel from the container, and viewModel() keeps the same instance
    // across recompositions of this destination.
    val vm: ChatListViewModel = viewModel(factory = viewModelFactory {
        initializer { ChatListViewModel(container) }
    })
    // Runs once when the screen enters composition, passing the identity's encoded public key so
    // the ViewModel can fill its unified list.
    LaunchedEffect(Unit) { vm.init(identity.identityKey.encodedPublicKey()) }
    val unified by vm.unified.collectAsStateWithLifecycle()

    // Seeded once from the loaded folder. Later typing only changes this local state until save.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // Maps a "kind:id" key to whether that chat is ticked. Unticking stores false instead of
    // removing the key, so save keeps only the true entries.
    val selected = remember {
        mutableStateMapOf<String, Boolean>().also { map ->
            existing?.members?.forEach { map["${it.kind}:${it.id}"] = true }
        }
    }

    // Selection key of a list entry, in the same "kind:id" form as stored members.
    fun memberKey(item: UnifiedItem): String = "${item.kind.name}:${item.id}"

    // The back button only pops. Delete shows only when editing, removes the folder, then pops.
    // The save button appears only while the trimmed name is non-empty.
    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(if (isNew) R.string.folder_new_title else R.string.folder_edit_title),
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() },
                        modifier = Modifier.testTag("nav_back"),
                        content = ComposableSingletonsFolderEditScreen.`lambda-1`,
                    )
                },
                actions = {
                    if (!isNew) IconButton(
                        onClick = {
                            container.folderStore.delete(folderId)
                            navController.popBackStack()
                        },
                        modifier = Modifier.testTag("folder_delete"),
                        content = ComposableSingletonsFolderEditScreen.`lambda-2`,
                    )
                },
            )
        },
        floatingActionButton = {
            if (name.trim().isNotEmpty()) FloatingActionButton(
                onClick = {
                    val members = selected.filterValues { it }.keys.map { key ->
                        val (kind, id) = key.split(":", limit = 2)
                        // limit = 2 splits on the first colon only, so "GROUP:a:b" gives kind
                        // "GROUP" and id "a:b". Reusing the existing id lets upsert replace the
                        // folder instead of adding a second one.
                        FolderMember(kind, id)
                    }
                    val id = existing?.id ?: UUID.randomUUID().toString()
                    container.folderStore.upsert(Folder(id, name.trim(), members))
                    navController.popBackStack()
                },
                modifier = Modifier.testTag("folder_save"),
                content = ComposableSingletonsFolderEditScreen.`lambda-3`,
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Each edit updates name, which also decides whether the save button is shown.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .testTag("folder_name_input"),
                label = ComposableSingletonsFolderEditScreen.`lambda-4`,
                singleLine = true,
            )
            Text(
                stringResource(R.string.folder_pick_hint),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )

            // One row per unified entry. Each row is keyed by kind and id, so row state follows
            // the chat when the list changes.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(unified, key = { "${it.kind}:${it.id}" }) { item ->
                    val key = memberKey(item)
                    // A missing key and a false value both show as unticked.
                    val checked = selected[key] == true
                    // Tapping anywhere on the row flips the selection, the same change the
                    // checkbox makes.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected[key] = !checked }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = checked,
                            onCheckedChange = { selected[key] = it },
                        )
                        Spacer(Modifier.width(8.dp))
                        // The avatar is drawn at 36dp from the chat title and its avatar key.
                        MeshAvatar(item.title, item.avatarKey, 36.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.bodyLarge)
                            // GROUP and CHANNEL get their own labels, and every other kind is
                            // labelled as a chat.
                            val kindRes = when (item.kind) {
                                ConvKind.GROUP -> R.string.filter_groups
                                ConvKind.CHANNEL -> R.string.filter_channels
                                else -> R.string.filter_chats
                            }
                            Text(
                                stringResource(kindRes),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
