package com.jalrivan.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.model.Identity
import com.jalrivan.app.ui.ChannelFeedScreen
import com.jalrivan.app.ui.ChannelPostScreen
import com.jalrivan.app.ui.ChannelSettingsScreen
import com.jalrivan.app.ui.OutgoingCallScreen
import com.jalrivan.app.ui.Screen

@Composable
private fun channelFeedRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Without channelId the route draws nothing.
    val channelId = backStackEntry.arguments?.getString("channelId") ?: return

    val identityState by produceState<Identity?>(initialValue = null) {
        container.observeIdentity().collect { value = it }
    }
    // Nothing is drawn until the flow emits a non-null identity, since the initial value is null.
    val identity = identityState ?: return

    // Keyed on identity, so the relay is built once per identity and survives recomposition. A new
    // identity from the flow builds a new relay.
    val conn = remember(identity) { container.coreRelay(identity) }

    ChannelFeedScreen(
        channelId = channelId,
        onBack = { nav.popBackStack() },
        onSettings = { nav.navigate(Screen.ChannelSettings.createRoute(channelId)) },
        onPost = { postId -> nav.navigate(Screen.ChannelPost.createRoute(channelId, postId)) },
        container = container,
        connection = conn
    )
}

@Composable
private fun channelPostRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val channelId = backStackEntry.arguments?.getString("channelId") ?: return
    val postId = backStackEntry.arguments?.getString("postId") ?: return

    val identityState by produceState<Identity?>(initialValue = null) {
        container.observeIdentity().collect { value = it }
    }
    val identity = identityState ?: return

    val conn = remember(identity) { container.coreRelay(identity) }

    ChannelPostScreen(
        channelId = channelId,
        postId = postId,
        container = container,
        connection = conn,
        onBack = { nav.popBackStack() }
    )
}

@Composable
private fun channelSettingsRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val channelId = backStackEntry.arguments?.getString("channelId") ?: return

    val identityState by produceState<Identity?>(initialValue = null) {
        container.observeIdentity().collect { value = it }
    }
    val identity = identityState ?: return

    val conn = remember(identity) { container.coreRelay(identity) }

    ChannelSettingsScreen(
        channelId = channelId,
        container = container,
        connection = conn,
        onBack = { nav.popBackStack() },
        onLeaveOrDeleted = {
            // Après “Quitter” ou fermeture in-channel, ne pas rester sur l’écran membres / paramètres.
            nav.popBackStack(Screen.ChannelList.route, inclusive = false)
        }
    )
}

private fun stringArgumentBuilder(argumentBuilder: NavArgumentBuilder) {
    argumentBuilder.type = NavType.StringType
}

private fun boolArgumentBuilder(argumentBuilder: NavArgumentBuilder) {
    argumentBuilder.type = NavType.BoolType
    // The false default lets routes that omit the flag still match.
    argumentBuilder.defaultValue = false
}

@Composable
private fun outgoingCallRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val pub = backStackEntry.arguments?.getString("contactPub") ?: return
    // The !! cannot throw here, because the line above already returned when arguments was null. A
    // missing "video" flag means false.
    val video = backStackEntry.arguments!!.getBoolean("video", false)

    val callState = container.callController()

    // Nom provisoire (début de la clé), mis à jour dès que le contact est connu
    val initialName = pub.take(8)
    // Keyed on pub, so collection restarts for a different contact. If no contact matches or its
    // displayName is null, the previous name stays.
    val calleeName by produceState(initialName, pub) {
        container.observeContacts().collect { cs ->
            cs.find { it.pub == pub }?.displayName?.let { value = it }
        }
    }

    OutgoingCallScreen(
        calleePub = pub,
        calleeDisplayName = calleeName,
        startWithVideo = video,
        callController = callState,
        onEnd = {
            if (callState.state.value == CallState.CONNECTED) {
                // A connected call moves to the in-call screen. Everything above ChatList is
                // popped, so Back skips the outgoing screen.
                nav.navigate("call/in") {
                    popUpTo(Screen.ChatList.route) { inclusive = false }
                }
            } else {
                nav.popBackStack(Screen.ChatList.route, inclusive = false)
            }
        }
    )
}
