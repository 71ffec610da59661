package com.jalrivan.app

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.jalrivan.app.channels.ChannelInviteCodec
import com.jalrivan.app.ui.Screen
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
    val navController = rememberNavController()
    val startDestination =
        remember {
            // Computed once per composition with no key, so an identity created later does not
            // change the start screen.
            if (container.keyStore.hasIdentity()) Screen.ChatList.route else Screen.Onboarding.route
        }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        pendingInviteLink.collect { link ->
            if (link == null) return@collect
            pendingInviteLink.value = null
        }
    }

    LaunchedEffect(Unit) {
        // Clearing to null in finally marks the link handled even if navigate throws, and lets a
        // later identical link emit again, since a StateFlow skips values equal to its current
        // one.
        pendingChatPubkey.collect { from ->
            if (from == null) return@collect
            try {
                // Without an identity the link is dropped, not deferred, because finally still
                // clears it.
                if (container.keyStore.hasIdentity()) {
                    navController.navigate(Screen.Chat.routeFor(from))
                }
            } finally {
                pendingChatPubkey.value = null
            }
        }
    }

    LaunchedEffect(Unit) {
        pendingGroupChatId.collect { chatId ->
            if (chatId == null) return@collect
            try {
                if (container.keyStore.hasIdentity()) {
                    navController.navigate(Screen.GroupChat.routeFor(chatId))
                }
            } finally {
                pendingGroupChatId.value = null
            }
        }
    }

    // onClick is not suspending, so accepting needs a scope; work launched here is cancelled when
    // this composable leaves composition.
    val groupInviteScope = rememberCoroutineScope()
    var groupConfirmDialog by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    LaunchedEffect(Unit) {
        pendingGroupInvite.collect { link ->
            if (link == null) return@collect
            try {
                val group = container.identityRepository.rememberPendingGroupInvite(link)
                if (group != null) {
                    val (chatId, ownerPub) = group
                    val ownerPubBytes = ownerPub.fromHex()
                    if (ownerPubBytes != null) {
                        // The decoded key is kept with the id so the confirm button needs no
                        // second decode. A missing invite and an owner key that is not valid hex
                        // show the same failure toast.
                        groupConfirmDialog = chatId to ownerPubBytes
                    } else {
                        android.widget.Toast
                            .makeText(context, context.getString(R.string.group_invite_failed), android.widget.Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    android.widget.Toast
                        .makeText(context, context.getString(R.string.group_invite_failed), android.widget.Toast.LENGTH_SHORT)
                        .show()
                }
            } finally {
                pendingGroupInvite.value = null
            }
        }
    }

    groupConfirmDialog?.let { (chatId, ownerPubBytes) ->
        AlertDialog(
            onDismissRequest = { groupConfirmDialog = null },
            text = { Text(chatId.take(8)) },
            confirmButton = {
                TextButton(onClick = {
                    groupConfirmDialog = null
                    groupInviteScope.launch {
                        // Accept and follow in one step.
                        container.groupsRepository.followAfterJoinWhenOwnerOnline(chatId, ownerPubBytes)
                        navController.navigate(Screen.GroupChat.routeFor(chatId))
                        // The lookup key is lowercased, so a share stored under a differently
                        // cased id is not found. It is read after the follow call returns, so the
                        // toast reflects the state at that point.
                        val share = container.nostrService.ownerPendingGroupShares.value[chatId.lowercase()]
                        val msg = when {
                            share == null -> context.getString(R.string.group_invite_joined_plain)
                            else -> context.getString(R.string.group_invite_joined_with_file)
                        }
                        android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_LONG).show()
                    }
                }) { Text(stringResource(R.string.group_accept)) }
            },
            dismissButton = {
                TextButton(onClick = { groupConfirmDialog = null }) { Text(stringResource(R.string.group_decline)) }
            },
        )
    }

    var channelConfirmDialog by remember { mutableStateOf<ChannelInviteCodec.Parsed?>(null) }
    LaunchedEffect(Unit) {
        pendingChannelInvite.collect { link ->
            if (link == null) return@collect
            try {
                // Without an identity the invite is neither parsed nor prompted, and finally still
                // clears it.
                if (container.keyStore.hasIdentity()) {
                    val parsed = ChannelInviteCodec.parse(link)
                    val ownerPub = parsed?.ownerPubhex?.fromHex()
                    // Same-identity shortcut: the owner's own channel needs no prompt.
                    val myPub = container.identityRepository.publicKeyBytes()
                    // The shortcut needs both a matching owner key and the channel already stored
                    // locally; an own channel not yet stored still gets the prompt.
                    if (parsed != null && ownerPub != null && ownerPub.contentEquals(myPub) &&
                        container.channelsRepository.get(parsed.channelId.lowercase()) != null) {
                        Toast.makeText(context, context.getString(R.string.channel_invite_joined), Toast.LENGTH_SHORT).show()
                    } else if (parsed != null && ownerPub != null) {
                        channelConfirmDialog = parsed
                    } else {
                        Toast
                            .makeText(context, context.getString(R.string.channel_invite_failed), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } finally {
                pendingChannelInvite.value = null
            }
        }
    }

    channelConfirmDialog?.let { parsed ->
        AlertDialog(
            onDismissRequest = { channelConfirmDialog = null },
            title = { Text(stringResource(R.string.channel_invite_join_confirm_title)) },
            text = { Text(stringResource(R.string.channel_invite_join_confirm_body, parsed.channelId.take(8))) },
            confirmButton = {
                TextButton(onClick = {
                    val ownerPub = parsed.ownerPubhex.fromHex() ?: return@TextButton
                    container.channelMembershipCoordinator.acceptInvite(parsed.channelId.lowercase(), ownerPub)
                    channelConfirmDialog = null
                    navController.navigate(Screen.ChannelDetail.routeFor(parsed.channelId))
                    Toast.makeText(context, context.getString(R.string.channel_invite_joined), Toast.LENGTH_SHORT).show()
                }) { Text(stringResource(R.string.group_accept)) }
            },
            dismissButton = {
                TextButton(onClick = { channelConfirmDialog = null }) { Text(stringResource(R.string.group_decline)) }
            },
        )
    }

    LaunchedEffect(Unit) {
        container.pendingGroupCallInvite.collect { groupId ->
            if (groupId == null) return@collect
            try {
                if (container.keyStore.hasIdentity()) {
                    navController.navigate(Screen.GroupCall.routeFor(groupId))
                }
            } finally {
                // The invite is consumed whether or not an identity exists, so without one it is
                // discarded.
                container.consumeGroupCallInvite()
            }
        }
    }
    LaunchedEffect(Unit) {
        container.pendingIncomingOffer.collect { info ->
            if (info == null) return@collect
            if (container.keyStore.hasIdentity()) {
                // A new 1:1 offer ends any prior call first.
                container.callManager.endCall(notifyRemote = false)
                val route =
                    if (info.isVideo) {
                        // Carry over the current Speaker/Earpiece choice.
                        val routeOut =
                            if (container.callManager.lastAudioRouteOut ==
                                com.jalrivan.app.call.CallAudioRoute.SPEAKER
                            ) "speaker" else "earpiece"
                        VideoCallActivity.createIntent(context, info.peerPubkeyHex, isIncoming = true, startWithVideoOn = info.startWithVideoOn, startWithAudioOn = info.startWithAudioOn).apply { putExtra(VideoCallActivity.EXTRA_INITIAL_AUDIO_ROUTE, routeOut) }
                    } else {
                        IncomingCallActivity.createIntent(context, info.peerPubkeyHex, isIncoming = true, startWithAudioOn = info.startWithAudioOn)
                    }
                // SINGLE_TOP with CLEAR_TOP reuses a call activity already in the task and clears
                // activities above it, instead of stacking a second call screen.
                route.addFlags(
                    android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
                context.startActivity(route)
            }
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        nav_graph(
            nav = navController,
            container = container,
            scanInviteAction = { launchQrScanner(context, navController) },
        )
    }
}
