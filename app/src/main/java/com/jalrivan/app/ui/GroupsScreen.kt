/*
 * Renders the user's groups as a Compose screen, with a back button, a create button and one
 * tappable row per group. The group store's flow is collected into Compose state. The content
 * shows an empty-state message when the list is empty and a lazy list otherwise. Tapping a row
 * opens that group's chat route.
 */
package com.jalrivan.app.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.jalrivan.app.AppContainer
import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.ui.components.EmptyState
import com.jalrivan.app.ui.components.GroupRow
import com.jalrivan.app.ui.components.MeshTopBar

@androidx.compose.runtime.Composable
fun GroupsScreen(navController: NavController, container: AppContainer) {
    // Collection runs only while the lifecycle is at least STARTED. Until the first emission the
    // list is empty, so the empty state shows briefly even when groups exist.
    var groups = container.groupStore.observeGroups().collectAsStateWithLifecycle(initialValue = emptyList())
    // The back icon pops one entry off the back stack rather than navigating to a fixed route.
    androidx.compose.material3.Scaffold(topBar = { MeshTopBar(androidx.compose.ui.res.stringResource(id = com.jalrivan.app.R.string.groups_title), navigationIcon = { androidx.compose.material3.IconButton(content = { androidx.compose.material3.Icon(painter = androidx.compose.ui.res.painterResource(id = com.jalrivan.app.R.drawable.ic_arrow_back), contentDescription = androidx.compose.ui.res.stringResource(id = com.jalrivan.app.R.string.action_back)) }, onClick = fun () {
        navController.popBackStack()
    }) }) }, floatingActionButton = { androidx.compose.material3.FloatingActionButton(content = { androidx.compose.material3.Icon(painter = androidx.compose.ui.res.painterResource(id = com.jalrivan.app.R.drawable.ic_add), contentDescription = androidx.compose.ui.res.stringResource(id = com.jalrivan.app.R.string.content_desc_create_group)) }, modifier = androidx.compose.ui.Modifier.testTag(tag = "group_create_fab"), onClick = fun () {
        navController.navigate(route = Screen.GroupCreate.route)
    }) }) { padding ->
        if (currentGroups(groups = groups).isEmpty()) {
            androidx.compose.foundation.layout.Box(contentAlignment = androidx.compose.ui.Alignment.TopStart, modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(paddingValues = padding)) { EmptyState(title = androidx.compose.ui.res.stringResource(id = com.jalrivan.app.R.string.groups_empty_title), body = androidx.compose.ui.res.stringResource(id = com.jalrivan.app.R.string.groups_empty_subtitle)) }
        }
        else {
            androidx.compose.foundation.lazy.LazyColumn(modifier = androidx.compose.ui.Modifier.fillMaxSize().padding(paddingValues = padding)) {
                // Keying rows by groupId keeps row state tied to its group when the list reorders.
                // Lazy lists require unique keys, so two entities with the same groupId would fail
                // at runtime.
                items(key = fun (group: GroupEntity): Any {
                    return group.groupId
                }, items = currentGroups(groups = groups)) { group ->
                    GroupRow(name = group.name, groupId = group.groupId, role = androidx.compose.ui.res.stringResource(id = roleLabelRes(role = group.myRole)), onOpen = fun () {
                        // The chat route is built from this row's groupId.
                        navController.navigate(route = Screen.GroupChat.createRoute(groupId = group.groupId))
                    }, modifier = androidx.compose.ui.Modifier.testTag(tag = "group_row_${group.groupId}"))
                }
            }
        }
    }
}

/**
 * Reading State.value during composition subscribes the caller, so each new emission recomposes
 * the empty/list choice and the items.
 */
private fun currentGroups(groups: androidx.compose.runtime.State<List<GroupEntity>>): List<GroupEntity> {
    return groups.value
}
