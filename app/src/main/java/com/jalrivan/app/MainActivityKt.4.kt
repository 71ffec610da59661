package com.jalrivan.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.ui.GroupCallScreen
import com.jalrivan.app.ui.InCallScreen
import com.jalrivan.app.ui.IncomingCallScreen
import com.jalrivan.app.ui.IncomingGroupCallScreen
import com.jalrivan.app.ui.PairingViewModel
import com.jalrivan.app.ui.Screen
import kotlinx.coroutines.MainScope

// Call routes of the JalriVanNavHost graph: incoming 1:1 call, the live call,
// incoming group call and the group call itself.
internal fun NavGraphBuilder.callRoutes(
    container: AppContainer,
    context: Context,
    navController: NavHostController,
) {
    composable(
        route = "call/incoming/{callId}/{fromPub}",
        arguments = listOf(
            navArgument("callId") { type = NavType.StringType },
            navArgument("fromPub") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        val callId = backStackEntry.arguments?.getString("callId") ?: return@composable
        // A missing route argument renders nothing for this entry rather than a screen with no
        // caller key.
        val fromPub = backStackEntry.arguments?.getString("fromPub") ?: return@composable
        val callController = container.callController()
        // Shows the key prefix until the caller's display name is resolved.
        val inName by produceState(initialValue = fromPub.take(8), fromPub) {
            // produceState restarts when fromPub changes, and a null lookup keeps the 8-character
            // key prefix as the shown name.
            value = resolveInviterDisplayName(fromPub, container) ?: fromPub.take(8)
        }
        IncomingCallScreen(
            callId = callId,
            callerPublicKeyHex = fromPub,
            callerName = inName,
            callController = callController,
            onAnswerSucceeded = {
                container.pendingIncomingOffer.value = null
                container.cancelCallNotification()
                (context as? MainActivity)?.disableLockScreenShow()
                if (callController.state.value == CallState.CONNECTED) {
                    // Only a call that has already reached CONNECTED opens the live call screen.
                    // popUpTo keeps the chat list and drops the incoming screen, so Back never
                    // returns to the ringing call.
                    navController.navigate("call/in") {
                        popUpTo(Screen.ChatList.route) { inclusive = false }
                    }
                } else {
                    // Any other state after answering leaves the call flow and returns to the chat
                    // list.
                    navController.popBackStack(Screen.ChatList.route, inclusive = false)
                }
            },
        )
    }

    // Leaving pops back to the chat list, clearing every call screen stacked above it.
    composable(route = "call/in") {
        InCallScreen(
            callController = container.callController(),
            onLeave = { navController.popBackStack(Screen.ChatList.route, inclusive = false) },
        )
    }

    composable(
        route = "call/incomingFam/{callId}/{groupId}/{fromPubKey}",
        arguments = listOf(
            navArgument("callId") { type = NavType.StringType },
            navArgument("groupId") { type = NavType.StringType },
            navArgument("fromPubKey") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        val callId = backStackEntry.arguments?.getString("callId") ?: return@composable
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return@composable
        // As on the 1:1 route, any missing argument leaves this destination blank.
        val fromPubKey = backStackEntry.arguments?.getString("fromPubKey") ?: return@composable
        IncomingGroupCallScreen(
            callId = callId,
            groupId = groupId,
            callerPub = fromPubKey,
            container = container,
            navController = navController,
        )
    }

    composable(
        route = "familyGroupCall/{callId}/{groupId}",
        arguments = listOf(
            navArgument("callId") { type = NavType.StringType },
            navArgument("groupId") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        val callId = backStackEntry.arguments?.getString("callId") ?: return@composable
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return@composable
        GroupCallScreen(
            callId = callId,
            groupId = groupId,
            container = container,
            navController = navController,
        )
    }
}

// === ViewModel factory =========================================================

/**
 * Factory for [PairingViewModel], wired from the dependencies held by
 * [AppContainer].
 */
private fun pairingViewModelFactory(container: AppContainer): ViewModelProvider.Factory =
    viewModelFactory {
        initializer {
            // The relay connection and its container binding both run on this scope, which is
            // created once for each view model the factory builds.
            val scope = MainScope()
            PairingViewModel(
                container.keyStore,
                { identity ->
                    // A relay connection for the pairing identity, bound into the
                    // container on this view model's own main scope.
                    val connection = RelayConnection(container.keyStore.loadRelayUrls(), identity, scope)
                    // The connection is bound into the container before it is handed back to the
                    // view model.
                    container.bindRelay(connection, scope)
                    connection
                },
                container.backupManager,
                { container.buildProfile() },
            )
        }
    }
