package com.jalrivan.app

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalrivan.app.invite.ContactInvite
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.CallsScreen
import com.jalrivan.app.ui.ChannelCreateScreen
import com.jalrivan.app.ui.ChannelsScreen
import com.jalrivan.app.ui.GroupChatScreen
import com.jalrivan.app.ui.GroupCreateScreen
import com.jalrivan.app.ui.GroupMembersScreen
import com.jalrivan.app.ui.GroupsScreen
import com.jalrivan.app.ui.ScanQrScreen
import com.jalrivan.app.ui.Screen
import kotlinx.coroutines.flow.mapNotNull

internal fun navigateToClaimUsername(controller: NavHostController) {
    controller.navigate(Screen.ClaimUsername.route)
}

internal fun popBackFromClaimUsername(controller: NavHostController) {
    controller.popBackStack()
}

@Composable
private fun scanQrRoute(
    controller: NavHostController,
    container: AppContainer,
    backStack: NavBackStackEntry,
) {
    val context = LocalContext.current
    // The scanner is popped before the result is handled, so both outcomes land back on the
    // previous screen. A parsed invite is only stored in pendingAddUsername, and whichever screen
    // observes it acts on it.
    ScanQrScreen(
        onScanned = { raw ->
            controller.popBackStack()
            val invite = ContactInvite.parse(raw)
            if (invite != null) {
                container.pendingAddUsername.value = invite
            } else {
                // An unparseable code gets only a toast, and pendingAddUsername keeps its earlier
                // value.
                Toast.makeText(
                    context,
                    context.getString(R.string.scan_qr_unrecognized),
                    Toast.LENGTH_LONG,
                ).show()
            }
        },
        onBack = { controller.popBackStack() },
    )
}

@Composable
private fun callsRoute(
    controller: NavHostController,
    container: AppContainer,
    backStack: NavBackStackEntry,
) {
    CallsScreen(navController = controller, container = container)
}

@Composable
private fun groupsRoute(
    controller: NavHostController,
    container: AppContainer,
    backStack: NavBackStackEntry,
) {
    GroupsScreen(navController = controller, container = container)
}

// The identity is resolved asynchronously; nothing is shown until it is known.
@Composable
private fun groupCreateRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    // Empty identity lists are skipped and the first entry is used, so the value stays null until
    // some identity exists and follows later changes.
    val identity by produceState<Identity?>(initialValue = null) {
        container.identityManager.recentIdentities
            .mapNotNull { it.firstOrNull() }
            .collect { value = it }
    }
    val id = identity ?: return
    // Keyed on the identity, so recompositions reuse one relay connection and a new one is made
    // only when the identity changes.
    val connection = remember(id) { container.coreRelay(id) }
    GroupCreateScreen(
        navController = controller,
        container = container,
        relayConnection = connection,
    )
}

@Composable
private fun groupChatRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    // Without a groupId argument nothing is composed, and the identity is never collected.
    val groupId = backStack.arguments?.getString("groupId") ?: return
    val identity by produceState<Identity?>(initialValue = null) {
        container.identityManager.recentIdentities
            .mapNotNull { it.firstOrNull() }
            .collect { value = it }
    }
    val id = identity ?: return
    GroupChatScreen(
        navController = controller,
        container = container,
        identity = id,
        groupId = groupId,
    )
}

@Composable
private fun groupMembersRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    val groupId = backStack.arguments?.getString("groupId") ?: return
    val identity by produceState<Identity?>(initialValue = null) {
        container.identityManager.recentIdentities
            .mapNotNull { it.firstOrNull() }
            .collect { value = it }
    }
    val id = identity ?: return
    GroupMembersScreen(
        navController = controller,
        container = container,
        identity = id,
        groupId = groupId,
    )
}

// Unlike the other destinations, the channel list is shown even without a relay connection.
@Composable
private fun channelsRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    val identity by produceState<Identity?>(initialValue = null) {
        container.identityManager.recentIdentities
            .mapNotNull { it.firstOrNull() }
            .collect { value = it }
    }
    // The connection stays null until an identity arrives, and ChannelsScreen must handle that.
    val connection = identity?.let { remember(it) { container.coreRelay(it) } }
    ChannelsScreen(
        navController = controller,
        container = container,
        relayConnection = connection,
    )
}

@Composable
private fun channelCreateRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    val identity by produceState<Identity?>(initialValue = null) {
        container.identityManager.recentIdentities
            .mapNotNull { it.firstOrNull() }
            .collect { value = it }
    }
    val id = identity ?: return
    val connection = remember(id) { container.coreRelay(id) }
    // Keyed on the connection, so the orchestrator is rebuilt only when the identity, and with it
    // the connection, changes.
    val orchestrator = remember(connection) { container.newChannelOrchestrator(connection) }
    ChannelCreateScreen(
        navController = controller,
        orchestrator = orchestrator,
        container = container,
    )
}
