/*
 * Shows the user's locally stored channels grouped by role and deleted state, plus a search bar
 * that looks up a channel handle on the relay and offers to subscribe to the match. Channels come
 * from a store Flow collected with lifecycle awareness, then are filtered on every recomposition
 * into managed, subscribed and deleted lists, all drawn by ChannelRow inside one LazyColumn. The
 * search text, the lookup result and the subscribe progress live in remembered MutableStates.
 * Editing the query clears the result, doSearch fills it from a background lookup, and the result
 * card's button starts subscribeAndNavigate. A long click on a deleted row sets a pending-removal
 * state, which opens a confirmation dialog whose confirm button runs deleteChannelAction on the IO
 * dispatcher. The top-level composable lambdas at the end hold fixed text and icon content for
 * headers, dialogs and buttons.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.jalrivan.app.AppContainer
import com.jalrivan.app.R
import com.jalrivan.app.channels.ChannelHandleClient
import com.jalrivan.app.db.ChannelEntity
import com.jalrivan.app.network.HandleRelayApi
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.protocol.ChannelHandleRecordWire
import com.jalrivan.app.ui.components.EmptyState
import com.jalrivan.app.ui.components.MeshTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChannelsScreen(
    navController: NavController,
    container: AppContainer,
    connection: RelayConnection? = null
) {
    // Until the Flow emits, channels is the emptyList initial value, so the first frame can
    // briefly show the empty state before stored channels arrive.
    val channels by container.channelStore.observeChannels().collectAsStateWithLifecycle(emptyList())
    // Managed = CREATOR or ADMIN role; subscriptions = SUBSCRIBER role; deleted channels are listed separately
    val managedChannels = channels.filter { (it.myRole == "CREATOR" || it.myRole == "ADMIN") && !it.deleted }
    // The three filters are disjoint, since deleted rows go only to deletedChannels and the role
    // tests do not overlap. A channelId therefore appears in at most one section, which keeps the
    // LazyColumn item keys unique as long as the store list has no duplicate ids. A non-deleted
    // channel whose role is not one of the three names appears in no section.
    val subscribedChannels = channels.filter { it.myRole == "SUBSCRIBER" && !it.deleted }
    // Deleted channels section
    val deletedChannels = channels.filter { it.deleted }

    // isEmpty counts every channel, deleted ones and unmatched roles included. So a store holding
    // only deleted channels shows the list with just the deleted section, not the empty state.
    val isEmpty = channels.isEmpty()
    // handleQuery holds the raw field text, including any leading '@'. doSearch strips it only
    // when building the lookup handle.
    val handleQuery = remember { mutableStateOf("") }
    val searchResult = remember { mutableStateOf<ChannelHandleRecordWire?>(null) }
    // searchDone and searchResult are reset together on every edit. Both must be set for the
    // result card to show, so any keystroke hides a previous match.
    val searchDone = remember { mutableStateOf(false) }
    // This object is shared between the subscribe button's enabled flag and subscribeAndNavigate,
    // which receives this same state object.
    val subscribing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Remove channel confirmation dialog
    val channelToRemove = remember { mutableStateOf<ChannelEntity?>(null) }
    // The dialog exists only while channelToRemove holds an entity. The entity is captured in this
    // let block, so the confirm lambda still has it after the state is cleared.
    channelToRemove.value?.let { entity ->
        AlertDialog(
            onDismissRequest = { channelToRemove.value = null },
            title = { Text(stringResource(R.string.remove_channel_title)) },
            text = { Text(stringResource(R.string.remove_channel_description)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        channelToRemove.value = null
                        scope.launch(Dispatchers.IO) { deleteChannelAction(container, entity) }
                    },
                    modifier = Modifier.testTag("channels_remove_confirm")
                ) {
                    // On confirm, the state is cleared before the delete is launched. That closes
                    // the dialog at once, and a second tap on confirm cannot reach an entity.
                    Text(stringResource(R.string.confirm_remove), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { channelToRemove.value = null }) {
                    // Cancel and an outside dismiss both only clear the state, so nothing is
                    // deleted.
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }

    // Looks up the typed handle (leading '@' removed) on the relay
    fun doSearch() {
        // Example: "@news " becomes "news". The handle is trimmed after the '@' removal, so a
        // leading space before the '@' leaves the '@' in place.
        val handle = handleQuery.value.trimStart('@').trim()
        // A blank query, or one that is only '@', returns without a lookup and leaves the result
        // state unchanged.
        if (handle.isEmpty()) return
        // With no relay connection, the search button does nothing and no snackbar is shown.
        val r = connection ?: return
        // The untrimmed field text is captured at launch. It is compared later to tell whether the
        // user edited the query while the lookup ran.
        val query = handleQuery.value
        scope.launch(Dispatchers.IO) {
            val client = ChannelHandleClient(r as HandleRelayApi)
            // The lookup runs on the IO dispatcher. Its nullable result is null when no record is
            // returned, which the snackbar branch below treats as not found.
            val result = client.lookup(handle)
            withContext(Dispatchers.Main) {
                // A stale result is dropped. For example, a lookup for "@news" finishing after the
                // field changed to "@newsx" leaves the state untouched, so the card never shows a
                // match for text no longer in the field.
                if (handleQuery.value != query) return@withContext
                searchResult.value = result
                searchDone.value = true
                if (result == null) {
                    // showSnackbar suspends until the message is dismissed or times out, so it is
                    // called last in this block, after the state updates.
                    snackbarHostState.showSnackbar(context.getString(R.string.channel_handle_not_found))
                }
            }
        }
    }

    Scaffold(
        topBar = {
            MeshTopBar(
                title = stringResource(R.string.channels_title),
                {
                    // Back pops this screen off the navigation stack rather than going to a fixed
                    // route.
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { navController.navigate(Screen.ChannelCreate.route) },
                modifier = Modifier.testTag("channel_create_fab")
            ) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.create_channel)) }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Channel handle search bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each edit also resets searchDone and searchResult, which hides the result card
                // until the next successful search.
                OutlinedTextField(
                    value = handleQuery.value,
                    onValueChange = {
                        handleQuery.value = it
                        searchDone.value = false
                        searchResult.value = null
                    },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("channel_handle_search_field"),
                    label = { Text(stringResource(R.string.search_channel_hint)) },
                    singleLine = true
                )
                // The search runs only on a tap here. The text field has no IME action wired to
                // doSearch.
                IconButton(
                    onClick = { doSearch() },
                    modifier = Modifier.testTag("channel_handle_search_button")
                ) {
                    Icon(Icons.Default.Search, contentDescription = null)
                }
            }

            // Search result card
            if (searchDone.value && searchResult.value != null) {
                // The null check on the line above was made in the same composition pass, so this
                // read sees the same non-null value.
                val result = searchResult.value!!
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .testTag("channel_handle_result_card")
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("@${result.handle}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            "ID: ${result.channelId.take(8)}…",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(8.dp))
                        // onClick checks connection again so that connection smart-casts to
                        // non-null for subscribeAndNavigate; the enabled flag only affects the UI.
                        Button(
                            onClick = {
                                if (connection != null) {
                                    // Set before launching so the button disables at once and a
                                    // second tap cannot start another join. The same state object
                                    // is handed to subscribeAndNavigate as subscribing.
                                    subscribing.value = true
                                    // The join runs on the IO dispatcher. The handle and the
                                    // expected channel id both come from the lookup record shown
                                    // in this card.
                                    scope.launch(Dispatchers.IO) {
                                        subscribeAndNavigate(
                                            container = container,
                                            connection = connection,
                                            handle = result.handle,
                                            expectedChannelId = result.channelId,
                                            navController = navController,
                                            ctx = context,
                                            subscribing = subscribing
                                        )
                                    }
                                }
                            },
                            modifier = Modifier.testTag("channel_handle_subscribe_button"),
                            enabled = !subscribing.value && connection != null
                        ) {
                            // While subscribing is true, a small spinner sits before the label.
                            // The button is disabled in that state too.
                            if (subscribing.value) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(8.dp))
                            }
                            Text(stringResource(R.string.channel_subscribe))
                        }
                    }
                }
            }

            // Empty state with a create action
            if (isEmpty) {
                // The empty state offers the same create route as the floating action button.
                EmptyState(
                    title = stringResource(R.string.channels_empty_title),
                    body = stringResource(R.string.channels_empty),
                    action = {
                        Button(
                            onClick = { navController.navigate(Screen.ChannelCreate.route) },
                            modifier = Modifier.testTag("channel_empty_create_button")
                        ) {
                            Text(stringResource(R.string.channels_create_cta))
                        }
                    }
                )
            } else {
                // The sections are emitted in a fixed order: managed, then subscribed, then
                // deleted. A header item is added only when its list is non-empty.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Managed channels (creator/admin) first
                    if (managedChannels.isNotEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.my_managed_channels_label),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("channels_managed_header")
                            )
                        }
                        // Keying on channelId keeps item state with its channel when the store
                        // list reorders or changes.
                        items(managedChannels, key = { it.channelId }) { channel ->
                            Column(modifier = Modifier.fillMaxWidth()) {
                                ChannelRow(
                                    entity = channel,
                                    container = container,
                                    onClick = { navController.navigate(Screen.ChannelFeed.createRoute(channel.channelId)) }
                                )
                                // The extra button appears only for CREATOR rows, not ADMIN ones.
                                // Tapping it navigates to the same channel feed route as the row
                                // itself.
                                if (channel.myRole == "CREATOR") {
                                    TextButton(
                                        onClick = {
                                            navController.navigate(Screen.ChannelFeed.createRoute(channel.channelId))
                                        },
                                        modifier = Modifier.testTag("promote_admin_button"),
                                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                                    ) {
                                        Text(
                                            text = stringResource(R.string.promote_admin),
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Subscribed channels
                    if (subscribedChannels.isNotEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.subscribed_channels_label),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }
                        // Subscribed rows pass no onLongClick, so long-pressing them does nothing.
                        items(subscribedChannels, key = { it.channelId }) { channel ->
                            ChannelRow(
                                entity = channel,
                                container = container,
                                onClick = { navController.navigate(Screen.ChannelFeed.createRoute(channel.channelId)) }
                            )
                        }
                    }

                    // Deleted channels section; a long click offers removal
                    if (deletedChannels.isNotEmpty()) {
                        item {
                            Text(
                                text = stringResource(R.string.deleted_channels_label),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("channels_deleted_section_header")
                            )
                        }
                        // Only deleted rows get a long-click handler. It stores the channel to
                        // open the removal dialog, while a normal tap still opens the feed.
                        items(deletedChannels, key = { it.channelId }) { channel ->
                            ChannelRow(
                                entity = channel,
                                container = container,
                                onClick = { navController.navigate(Screen.ChannelFeed.createRoute(channel.channelId)) },
                                onLongClick = { channelToRemove.value = channel }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel as a clickable row: avatar, name, then either a deleted notice or the cached
 * handle and description, with a role chip on the right. combinedClickable needs the
 * ExperimentalFoundationApi opt-in. A null onLongClick leaves long presses unhandled.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChannelRow(
    entity: ChannelEntity,
    container: AppContainer,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // testTag comes after padding and clickable in the chain, so the tagged node covers the whole
    // padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("channel_row_${entity.channelId}"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar is 40dp and receives the channel name as well as the avatar reference.
        ChannelAvatar(entity.avatarRef, 40.dp, entity.name)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(entity.name, style = MaterialTheme.typography.bodyLarge)
            // A deleted channel shows only the deleted notice. Its handle, description and role
            // chip are all left out.
            if (entity.deleted) {
                Text(
                    text = stringResource(R.string.deleted_by_creator),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("channel_deleted_subtitle_${entity.channelId}")
                )
            } else {
                // Cached handle shown under the channel name
                val handle = container.channelHandleStore.get(entity.channelId)
                if (handle != null) {
                    Text(
                        text = "@$handle",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // An empty description adds no line. A long one is cut to a single line with an
                // ellipsis.
                if (entity.description.isNotEmpty()) {
                    Text(
                        text = entity.description,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        if (!entity.deleted) {
            // The chip only displays the raw myRole string. Its onClick is empty, so tapping it
            // does nothing.
            AssistChip(onClick = {}, label = { Text(entity.myRole) })
        }
    }
}

/**
 * Header text for a "my channels" section tagged section_my_channels. Its LazyItemScope receiver
 * lets it serve directly as LazyColumn item content.
 */
internal val lambda_444604772: @Composable LazyItemScope.() -> Unit = { Text(
    text = stringResource(id = R.string.section_my_channels),
    modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("section_my_channels"),
    style = MaterialTheme.typography.labelLarge,
) }

internal val lambda_373933819: @Composable LazyItemScope.() -> Unit = { Text(
    text = stringResource(id = R.string.section_subscriptions),
    modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("section_subscriptions"),
    style = MaterialTheme.typography.labelLarge,
) }

/**
 * This section header reuses the deleted_by_creator string, in the error color, under the tag
 * section_deleted_channels.
 */
internal val lambda_845931228: @Composable LazyItemScope.() -> Unit = { Text(
    text = stringResource(id = R.string.deleted_by_creator),
    modifier = Modifier
        .padding(horizontal = 16.dp, vertical = 8.dp)
        .testTag("section_deleted_channels"),
    color = MaterialTheme.colorScheme.error,
    style = MaterialTheme.typography.labelLarge,
) }

/**
 * Plain composable slots like this one fit AlertDialog title or text parameters, which take no
 * receiver.
 */
internal val lambda_716281500: @Composable () -> Unit = { Text(text = stringResource(id = R.string.deleted_by_creator)) }

internal val lambda_1701416901: @Composable () -> Unit = { Text(text = stringResource(id = R.string.dialog_delete_channel_body)) }

/**
 * The RowScope receiver matches the content slot of Button and TextButton, so these two can be
 * passed as dialog button labels.
 */
internal val lambda_891994051: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.remove)) }

internal val lambda_351564545: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.cancel)) }

/**
 * Unlike the inline back icon in ChannelsScreen, which has a null description, this icon carries a
 * content description for accessibility.
 */
internal val lambda_1065217223: @Composable () -> Unit = { Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = stringResource(id = R.string.cd_back),
) }

internal val lambda_155366486: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Add,
    contentDescription = stringResource(id = R.string.cd_create_channel),
) }

/**
 * This search icon is labelled through cd_channel_search, whereas the inline search icon in
 * ChannelsScreen has no description.
 */
internal val lambda_334696005: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Search,
    contentDescription = stringResource(id = R.string.cd_channel_search),
) }

internal val lambda_255398696: @Composable () -> Unit = { Text(text = stringResource(id = R.string.channel_search_label)) }

/**
 * The RowScope receiver lets this label serve as the content of a Button, for example a
 * create-channel action.
 */
internal val lambda_973378960: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.channel_create_button)) }
