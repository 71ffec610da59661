package com.jalrivan.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jalrivan.app.ui.OnboardingScreen
import com.jalrivan.app.ui.Screen

@Composable
private fun JalriVanNavHost(
    container: AppContainer,
    startDestination: String,
    navController: NavHostController? = null,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    val context = LocalContext.current
    // A caller-supplied controller takes precedence, so the graph can be driven from outside;
    // otherwise one is remembered for this composition.
    val navController = navController ?: rememberNavController()

    // Opens the chat for a pending deep-link pubkey, consuming it only once.
    LaunchedEffect(container.app.configStore) {
        container.app.configStore.pendingDeepLink.collect { hex ->
            if (hex.isNullOrBlank()) return@collect
            // The link is consumed before navigating, so a later emission or recomposition does
            // not open the same chat again.
            val consumed = container.app.configStore.consumePendingDeepLink()
            // Navigation happens only if the consumed value is the one just collected. If
            // something else consumed it first, or it changed in between, this emission is
            // dropped.
            if (consumed == hex) {
                // This must match the "chat/{contactPubKey}" route below. launchSingleTop stops a
                // repeated link from stacking another copy of the chat destination on top.
                navController.navigate("chat/$hex") { launchSingleTop = true }
            }
        }
    }

    // startDestination must be one of the routes registered in this builder.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
    ) {
        composable(Screen.Onboarding.route) {
            OnboardingScreen(navController, container)
        }

        composable(Screen.SeedPhrase.route) {
            SeedPhraseScreen(navController, container)
        }

        composable(Screen.ChatList.route) {
            ChatListScreen(navController, container)
        }

        // An absent path argument becomes an empty string rather than null, so each screen here
        // must cope with an empty id.
        composable("folders/edit/{folderId}") {
            jalrivan.jalrivan.ui.folder.FolderEditScreen(
                navController = navController,
                container = container,
                folderId = it.arguments?.getString("folderId") ?: ""
            )
        }

        // Deep links from the pending-link collector above arrive here, with the raw hex taken
        // from the path.
        composable("chat/{contactPubKey}") {
            ChatScreen(navController, container, it.arguments?.getString("contactPubKey") ?: "")
        }

        composable(Screen.Settings.route) {
            SettingsScreen(navController, container)
        }

        composable(Screen.ClaimUsername.route) {
            ClaimUsernameScreen(navController, container)
        }

        composable("contact_profile/{contactPubKey}") {
            jalrivan.jalrivan.ui.ContactProfileScreen(
                navController = navController,
                container = container,
                contactPubKey = it.arguments?.getString("contactPubKey") ?: ""
            )
        }

        composable(Screen.Username.route) {
            UsernameScreen(navController, container)
        }

        composable(Screen.PairingEnterCode.route) {
            PairingEnterCodeScreen(navController, container)
        }

        composable(Screen.PairingShowCode.route) {
            PairingShowCodeScreen(navController, container)
        }

        composable(Screen.PairingComplete.route) {
            PairingCompleteScreen(navController, container)
        }

        composable(Screen.MyQr.route) {
            MyQrScreen(navController, container)
        }

        composable(Screen.ScanQr.route) {
            QrScannerScreen(navController, container)
        }

        composable(Screen.Calls.route) {
            CallsScreen(navController, container)
        }

        // Group chats.
        composable(Screen.GroupList.route) {
            jalrivan.jalrivan.ui.group.GroupListScreen(navController, container)
        }
        composable(Screen.GroupCreate.route) {
            jalrivan.jalrivan.ui.group.GroupCreateScreen(navController, container)
        }
        composable("groups/chat/{groupId}") {
            jalrivan.jalrivan.ui.group.GroupChatScreen(
                navController = navController,
                container = container,
                groupId = it.arguments?.getString("groupId") ?: ""
            )
        }
        composable("groups/members/{groupId}") {
            jalrivan.jalrivan.ui.group.GroupMembersScreen(
                navController = navController,
                container = container,
                groupId = it.arguments?.getString("groupId") ?: ""
            )
        }

        // Channels.
        composable(Screen.ChannelList.route) {
            jalrivan.jalrivan.ui.channel.ChannelListScreen(navController, container)
        }
        composable(Screen.ChannelCreate.route) {
            jalrivan.jalrivan.ui.channel.ChannelCreateScreen(navController, container)
        }
        composable("channel/{channelId}") {
            jalrivan.jalrivan.ui.channel.ChannelFeedScreen(
                navController = navController,
                container = container,
                channelId = it.arguments?.getString("channelId") ?: ""
            )
        }
        // This route has more segments than "channel/{channelId}", so a post id is only read when
        // the "/post/" segment is present.
        composable("channel/{channelId}/post/{postId}") {
            jalrivan.jalrivan.ui.channel.ChannelPostScreen(
                navController = navController,
                container = container,
                channelId = it.arguments?.getString("channelId") ?: "",
                postId = it.arguments?.getString("postId") ?: ""
            )
        }
        composable("channel/{channelId}/settings") {
            jalrivan.jalrivan.ui.channel.ChannelSettingsScreen(
                navController = navController,
                container = container,
                channelId = it.arguments?.getString("channelId") ?: ""
            )
        }

        // Calls; the video flag opens the camera on the outgoing screen.
        composable(
            route = "call/outgoing/{contactPub}?video={video}",
            arguments = listOf(
                navArgument("contactPub") { type = NavType.StringType },
                navArgument("video") { type = NavType.BoolType; defaultValue = false }
            )
        ) {
            // The video flag defaults to false, so a plain "call/outgoing/<pub>" route starts an
            // audio-only call.
            jalrivan.jalrivan.ui.call.OutgoingCallScreen(
                navController = navController,
                container = container,
                contactPubHex = it.arguments?.getString("contactPub") ?: "",
                video = it.arguments?.getBoolean("video") ?: false
            )
        }
        composable(
            route = "call/incoming/{callId}/{fromPub}",
            arguments = listOf(
                navArgument("callId") { type = NavType.StringType },
                navArgument("fromPub") { type = NavType.StringType }
            )
        ) {
            // The caller's display name is resolved at compose time.
            val fromPub = it.arguments?.getString("fromPub") ?: ""
            // The sender key is used only for this name lookup; the alert screen itself receives
            // just the name and the call id.
            val name = container.app.getPeerDisplayName(fromPub)
            jalrivan.jalrivan.ui.call.IncomingCallAlertScreen(
                navController = navController,
                container = container,
                callerName = name,
                callId = it.arguments?.getString("callId") ?: ""
            )
        }
        // This route takes no arguments, so the in-call screen must get the active call from the
        // container.
        composable("call/in") {
            jalrivan.jalrivan.ui.call.InCallScreen(
                navController = navController,
                container = container
            )
        }

        // Incoming group-call alert.
        composable(
            route = "group_call/incoming/{callId}/{groupId}/{fromPubKey}",
            arguments = listOf(
                navArgument("callId") { type = NavType.StringType },
                navArgument("groupId") { type = NavType.StringType },
                navArgument("fromPubKey") { type = NavType.StringType }
            )
        ) {
            jalrivan.jalrivan.ui.group.IncomingGroupCallScreen(
                navController = navController,
                container = container,
                callId = it.arguments?.getString("callId") ?: "",
                groupId = it.arguments?.getString("groupId") ?: "",
                fromPubKey = it.arguments?.getString("fromPubKey") ?: ""
            )
        }

        // Group call in progress.
        composable("group_call/in/{callId}/{groupId}",
            arguments = listOf(
                navArgument("callId") { type = NavType.StringType },
                navArgument("groupId") { type = NavType.StringType }
            )
        ) {
            // Both ids are declared as string arguments; a missing one still reaches the screen as
            // an empty string.
            jalrivan.jalrivan.ui.call.GroupCallScreen(
                navController = navController,
                container = container,
                callId = it.arguments?.getString("callId") ?: "",
                groupId = it.arguments?.getString("groupId") ?: ""
            )
        }

    }
}
