/*
 * Builds the app's navigation root and turns pending deep links and call offers into navigation.
 * JalriVanNavHost picks its start destination once, from whether an identity is stored, then
 * starts one long-running effect per flow, each collecting with a collector object built from the
 * flow, the container and the nav controller. Channel invites take two steps: their collector puts
 * a parsed invite into a MutableState, which shows a confirmation dialog, and accepting clears
 * that state and subscribes on an IO coroutine. The destination composables and callRoutes read
 * nav arguments and pass container dependencies to screens, and pairingViewModelFactory builds
 * PairingViewModel with a factory for relay connections.
 */
package com.jalrivan.app

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.channels.ChannelInviteCodec
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.network.RelayConnection
import com.jalrivan.app.ui.ContactProfileScreen
import com.jalrivan.app.ui.ContactProfileViewModel
import com.jalrivan.app.ui.GroupCallScreen
import com.jalrivan.app.ui.InCallScreen
import com.jalrivan.app.ui.IncomingCallScreen
import com.jalrivan.app.ui.IncomingGroupCallScreen
import com.jalrivan.app.ui.OnboardingViewModel
import com.jalrivan.app.ui.PairingViewModel
import com.jalrivan.app.ui.Screen
import com.jalrivan.app.ui.UsernameScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Top-level nav host. Routes pending deep links (invites, chats, groups, channels)
 * and incoming calls once they arrive on their flows.
 */
@Composable
fun JalriVanNavHost(
    container: AppContainer,
    pendingInviteLink: MutableStateFlow<String?> = MutableStateFlow(null),
    pendingChatPubkey: MutableStateFlow<String?> = MutableStateFlow(null),
    pendingGroupInvite: MutableStateFlow<String?> = MutableStateFlow(null),
    pendingGroupChatId: MutableStateFlow<String?> = MutableStateFlow(null),
    pendingChannelInvite: MutableStateFlow<String?> = MutableStateFlow(null),
) {
    // Remembered, so the same controller and back stack survive recomposition; every collector and
    // route below navigates through this one instance.
    val navController = rememberNavController()
    val startDestination =
        remember {
            // remember has no keys, so this check runs once; an identity created later does not
            // change the start route, and OnboardingEntry moves to the chat list on its own.
            if (container.keyStore.hasIdentity()) Screen.ChatList.route else Screen.Onboarding.route
        }
    val context = LocalContext.current
    // Collecting a StateFlow never completes, so each flow needs its own LaunchedEffect; a second
    // collect placed in this block would never run. The Unit key keeps the collection alive until
    // the host leaves composition.
    LaunchedEffect(Unit) {
        pendingInviteLink.collect(InviteLinkCollector(pendingInviteLink, container, context, navController))
    }

    LaunchedEffect(Unit) {
        // Each collector clears its flow when it takes a value, which marks the link handled and
        // lets a later identical link emit again, since a StateFlow skips values equal to its
        // current one. Without an identity the link is dropped, not deferred.
        pendingChatPubkey.collect(PendingChatCollector(pendingChatPubkey, container, navController))
    }

    LaunchedEffect(Unit) {
        pendingGroupChatId.collect(PendingGroupChatCollector(pendingGroupChatId, container, navController))
    }

    LaunchedEffect(Unit) {
        pendingGroupInvite.collect(PendingGroupInviteCollector(container, context, navController, pendingGroupInvite))
    }

    // A verified channel invite waits here for the user's confirmation.
    val channelConfirmDialog = remember { mutableStateOf<ChannelInviteCodec.Parsed?>(null) }
    // This collector does not navigate; it writes a verified invite into channelConfirmDialog, and
    // the dialog below reacts to that.
    LaunchedEffect(Unit) {
        pendingChannelInvite.collect(ChannelInviteCollector(container, context, channelConfirmDialog, pendingChannelInvite))
    }

    // The dialog shows while the state holds an invite; the dismiss, cancel and accept paths all
    // set it back to null, which removes it on the next recomposition.
    currentInvite(channelConfirmDialog)?.let { parsed ->
        AlertDialog(
            onDismissRequest = { dismissInvite(channelConfirmDialog) },
            title = { Text(stringResource(R.string.channel_invite_join_confirm_title)) },
            text = { InviteDialogText(parsed) },
            confirmButton = { InviteAcceptButton(parsed, container, context, navController, channelConfirmDialog) },
            dismissButton = { DismissButton(channelConfirmDialog) },
        )
    }

    LaunchedEffect(Unit) {
        container.pendingGroupCallInvite.collect(GroupInviteCollector(container, navController))
    }
    LaunchedEffect(Unit) {
        // A new 1:1 offer opens the incoming-call screen.
        container.pendingIncomingOffer.collect(CallInviteCollector(container, context, navController))
    }

    NavHost(navController = navController, startDestination = startDestination) {
        nav_graph(
            navController = navController,
            container = container,
            context = context,
        )
    }
}

/** Invite dialog body: shortened channel id and inviter key. */
@Composable
private fun InviteDialogText(parsed: ChannelInviteCodec.Parsed) {
    // take(8) shows at most the first eight characters of each key; a shorter value is shown
    // whole.
    Text(
        stringResource(R.string.dialog_channel_label, parsed.channelId.take(8)) + "\n" +
            stringResource(R.string.dialog_invited_by, parsed.inviterPub.take(8))
    )
}

/**
 * Confirm button that closes the dialog and then joins the channel in the background.
 */
@Composable
private fun InviteAcceptButton(
    parsed: ChannelInviteCodec.Parsed,
    container: AppContainer,
    context: Context,
    controller: NavHostController,
    state: MutableState<ChannelInviteCodec.Parsed?>,
) {
    // The dialog is cleared before the work starts, so it closes at once while the subscription
    // runs on a fresh IO scope that is not tied to this composable and keeps running after the
    // dialog is gone.
    TextButton(
        onClick = {
            dismissInvite(state)
            CoroutineScope(Dispatchers.IO).launch {
                // The nav controller is handed over so the subscription code gets it along with
                // the parsed invite.
                subscribeChannelInvite(container, context, parsed, controller)
            }
        },
    ) { Text(stringResource(R.string.dialog_join_channel)) }
}

@Composable
private fun DismissButton(state: MutableState<ChannelInviteCodec.Parsed?>) {
    // Uses the platform's own cancel label rather than an app string.
    TextButton(onClick = { dismissInvite(state) }) {
        Text(stringResource(android.R.string.cancel))
    }
}

/** State accessors for the pending invite. */
private fun currentInvite(state: MutableState<ChannelInviteCodec.Parsed?>) = state.value

/**
 * Shared by outside dismissal, the cancel button and the accept button, so every exit from the
 * dialog resets the same state.
 */
private fun dismissInvite(state: MutableState<ChannelInviteCodec.Parsed?>) {
    state.value = null
}

// Composable destinations for the contact profile and username (onboarding) screens.
@Composable
internal fun ContactProfileEntry(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // If the route has no contactPubKey argument, nothing is drawn.
    val contactPubKey = backStackEntry.arguments?.getString("contactPubKey") ?: return
    val identityState = produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    // A separate flag is needed because a null contact is a valid result meaning nothing is
    // stored, which contactState alone cannot tell apart from not yet loaded. It is keyed by
    // contactPubKey, so it starts false again for another contact.
    val contactLoadedState = remember(contactPubKey) { mutableStateOf(false) }
    val contactState = produceState<Contact?>(initialValue = null, contactPubKey) {
        produceContact(container, contactPubKey, contactLoadedState)
    }
    val identity = identityState.value
    // Wait until both our identity and the stored contact lookup are available.
    if (identity == null || !contactLoadedState.value) return

    // Keyed by contact and identity, so the view model is built once both are ready; contactState
    // is read only here, and later changes to it do not rebuild the view model.
    val viewModel = remember(contactPubKey, identity) {
        val storedContact = contactState.value
        // A stored displayName "@alice" gives contactUsername "alice", while "Alice" gives null.
        // The shown name falls back from profileName to displayName to the first eight characters
        // of the key.
        val contactUsername = storedContact?.displayName?.takeIf { it.startsWith("@") }?.removePrefix("@")
        ContactProfileViewModel(
            selfIdentity = identity,
            selfUsername = container.keyStore.loadUsername(),
            contactPubKey = contactPubKey,
            contactUsername = contactUsername,
            contactDisplayName = storedContact?.profileName ?: storedContact?.displayName ?: contactPubKey.take(8),
            identityStore = container.signalStores.identities,
            muteStore = container.muteStore,
            onBlockFn = {
                // Blocking stores a signed revocation and deletes the conversation's messages.
                revokeContactAndDeleteMessages(identity, contactPubKey, container)
            }
        )
    }
    val scope = rememberCoroutineScope()
    ContactProfileScreen(
        viewModel = viewModel,
        onBack = { navController.popBackStack() },
        onBlock = {
            viewModel.block()
            navController.popBackStack()
        },
        onDelete = {
            scope.launch(Dispatchers.IO) {
                deleteContact(container, contactPubKey)
            }
            navController.popBackStack(Screen.ChatList.route, false)
        },
        onCall = { navController.navigate("call/outgoing/$contactPubKey") },
        onVideo = { navController.navigate("call/outgoing/$contactPubKey?video=true") }
    )
}

@Composable
internal fun OnboardingEntry(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // The onboarding view model is shared through the onboarding back stack entry.
    val onboardingEntry = remember(backStackEntry) { navController.getBackStackEntry(Screen.Onboarding.route) }
    val onboardingViewModel: OnboardingViewModel = viewModel(
        viewModelStoreOwner = onboardingEntry,
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            // Callback the view model is given, which reruns the container's post-connection work.
            container.rerunPostConnectedWork()
        }
    )
    // Nothing is drawn until the identity producer yields a non-null identity.
    val identity = produceState<Identity?>(initialValue = null, producer = IdentityProducer(container)).value ?: return
    UsernameScreen(container, identity, onboardingViewModel) {
        navController.navigate(Screen.ChatList.route) {
            // Inclusive popUpTo removes onboarding from the stack, so back from the chat list does
            // not return to it.
            popUpTo(Screen.Onboarding.route) { inclusive = true }
        }
    }
}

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
        val fromPub = backStackEntry.arguments?.getString("fromPub") ?: return@composable
        // The controller comes from the container and is shared with the live-call route, which
        // reads the same call state.
        val callController = container.callController()
        // Shows the key prefix until the caller's display name is resolved.
        // produceState restarts when fromPub changes, and an unknown caller keeps the 8-character
        // key prefix as the shown name.
        val inName by produceState<String?>(initialValue = fromPub.take(8), fromPub, NameProducer(container, fromPub))
        // onResolved clears the pending offer and its notification and ends the lock-screen
        // display when the host is MainActivity. It then goes to the live call if the state is
        // CONNECTED, or back to the chat list otherwise. Either way the incoming screen leaves the
        // stack.
        IncomingCallScreen(
            callId = callId,
            fromPubKey = fromPub,
            displayName = inName ?: fromPub.take(8),
            callController = callController,
            onResolved = {
                container.pendingIncomingOffer.value = null
                container.cancelCallNotification()
                (context as? MainActivity)?.disableLockScreenShow()
                if (callController.state.value == CallState.CONNECTED) {
                    navController.navigate("call/in") {
                        // Non-inclusive popUpTo keeps the chat list beneath the live call and
                        // drops the incoming screen between them.
                        popUpTo(Screen.ChatList.route) { inclusive = false }
                    }
                } else {
                    navController.popBackStack(Screen.ChatList.route, inclusive = false)
                }
            },
        )
    }

    // Takes no arguments; the active call is read from the container's call controller.
    composable(route = "call/in") {
        InCallScreen(
            callController = container.callController(),
            onEnded = { navController.popBackStack(Screen.ChatList.route, inclusive = false) },
        )
    }

    composable(
        route = "group_call/incoming/{callId}/{groupId}/{fromPubKey}",
        arguments = listOf(
            navArgument("callId") { type = NavType.StringType },
            navArgument("groupId") { type = NavType.StringType },
            navArgument("fromPubKey") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        val callId = backStackEntry.arguments?.getString("callId") ?: return@composable
        val groupId = backStackEntry.arguments?.getString("groupId") ?: return@composable
        val fromPubKey = backStackEntry.arguments?.getString("fromPubKey") ?: return@composable
        IncomingGroupCallScreen(
            callId = callId,
            groupId = groupId,
            fromPubKey = fromPubKey,
            container = container,
            navController = navController,
        )
    }

    // The route string comes from Screen.GroupCall and must hold callId and groupId placeholders
    // that match these declared arguments.
    composable(
        route = Screen.GroupCall.ROUTE,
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
internal fun pairingViewModelFactory(container: AppContainer): ViewModelProvider.Factory =
    viewModelFactory {
        initializer {
            // MainScope runs on Dispatchers.Main with a SupervisorJob. It is created once per view
            // model, and the lambda below captures it, so every relay connection this view model
            // makes shares it.
            val scope = MainScope()
            PairingViewModel(
                container.keyStore,
                { identity ->
                    // A relay connection for the pairing identity, bound into the
                    // container on this view model's own main scope.
                    val connection = RelayConnection(container.keyStore.loadRelayUrls(), identity, scope)
                    // The connection is bound into the container on that same scope before it is
                    // returned to the view model.
                    container.bindRelay(connection, scope)
                    connection
                },
                container.backupManager,
                { loadPairingIds(container) },
            )
        }
    }
