package com.jalrivan.app

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.crypto.SeedPhrase
import com.jalrivan.app.groups.GroupInviteCodec
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.invite.ContactInvite
import com.jalrivan.app.model.Contact
import com.jalrivan.app.model.Identity
import com.jalrivan.app.push.PersistentService
import com.jalrivan.app.ui.CallsScreen
import com.jalrivan.app.ui.ChannelCreateScreen
import com.jalrivan.app.ui.ChannelFeedScreen
import com.jalrivan.app.ui.ChannelPostScreen
import com.jalrivan.app.ui.ChannelSettingsScreen
import com.jalrivan.app.ui.ChannelsScreen
import com.jalrivan.app.ui.ChatListScreen
import com.jalrivan.app.ui.ChatScreen
import com.jalrivan.app.ui.FolderEditScreen
import com.jalrivan.app.ui.GroupChatScreen
import com.jalrivan.app.ui.GroupCreateScreen
import com.jalrivan.app.ui.GroupMembersScreen
import com.jalrivan.app.ui.GroupsScreen
import com.jalrivan.app.ui.MyQrScreen
import com.jalrivan.app.ui.OnboardingScreen
import com.jalrivan.app.ui.OnboardingViewModel
import com.jalrivan.app.ui.OutgoingCallScreen
import com.jalrivan.app.ui.PairingCompleteScreen
import com.jalrivan.app.ui.PairingEnterCodeScreen
import com.jalrivan.app.ui.PairingShowCodeScreen
import com.jalrivan.app.ui.PairingViewModel
import com.jalrivan.app.ui.ScanQrScreen
import com.jalrivan.app.ui.Screen
import com.jalrivan.app.ui.SeedPhraseScreen
import com.jalrivan.app.ui.SettingsScreen
import com.jalrivan.app.ui.UsernameScreen
import com.jalrivan.app.ui.theme.JalriVanTheme
import com.jalrivan.app.ui.theme.ThemeManager
import com.jalrivan.app.util.LocaleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Single-activity host for the Compose UI.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before handleIntent first runs, because contact links write to
     * container.pendingAddUsername; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var container: AppContainer
    /**
     * Each pending flow holds only the latest link of its kind, so a second link arriving before
     * the first is acted on replaces it. As a StateFlow, it does not notify collectors again when
     * an equal string is assigned.
     */
    private val pendingInviteLink = MutableStateFlow<String?>(null)
    private val pendingChatPubkey = MutableStateFlow<String?>(null)
    private val pendingGroupInvite = MutableStateFlow<String?>(null)
    private val pendingGroupChatId = MutableStateFlow<String?>(null)
    private val pendingChannelInvite = MutableStateFlow<String?>(null)

    // Microphone permission launcher, requested on launch. The result is ignored.
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Notification permission launcher; like the microphone one, its result callback does nothing.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Camera permission launcher; its result is ignored as well.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Apply persisted locale to the Activity context before any UI loads.
    override fun attachBaseContext(newBase: android.content.Context) {
        // attachBaseContext runs before onCreate, so every resource lookup made by this activity
        // already sees the wrapped locale.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    /**
     * The opt-in covers testTagsAsResourceId in setContent. Steps run in order: preferences,
     * container, permission prompts, service start, launch-intent routing, and then composition.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Load persisted seed-phrase preference once.
        SeedPhrase.init(this)
        // Load persisted theme so every composable starts with the right colors.
        ThemeManager.init(this)
        // Must come before handleIntent below, because contact links write into this container.
        container = (application as JalriVanApp).container

        // Notification permission (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so no prompt is
            // shown there.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // On Android 14+, open the system page so the user can allow
        // full-screen intents if they are not allowed yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = getSystemService(NotificationManager::class.java)
            // This check runs on every onCreate, so the system page opens again on each launch
            // until full-screen intents are allowed.
            if (nm != null && !nm.canUseFullScreenIntent()) {
                // runCatching keeps onCreate going if no activity can handle the settings action.
                runCatching {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName"),
                        )
                    )
                }
            }
        }

        // Request RECORD_AUDIO on launch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The result is ignored, so a denial is only seen later, when something needs the
            // microphone.
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }

        // Request CAMERA on launch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }

        // Start the persistent service and handle any deep link carried by the
        // launch intent.
        PersistentService.start(applicationContext)
        // Runs before setContent, so a link from the launch intent is already waiting in its flow
        // when the nav host first composes.
        handleIntent(intent)

        setContent {
            // "dark" and "light" force a palette; any other stored value follows the system
            // setting.
            val theme by ThemeManager.theme.collectAsState()
            val useDark = when (theme) {
                "dark"  -> true
                "light" -> false
                else    -> isSystemInDarkTheme()
            }
            JalriVanTheme(darkTheme = useDark) {
                // testTagsAsResourceId exposes Compose test tags as resource ids, so UI automation
                // tools can find composables by those tags.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { testTagsAsResourceId = true }
                ) {
                    // The nav host receives the flows themselves rather than their values, so
                    // links set later by onNewIntent also reach it.
                    JalriVanNavHost(
                        container = container,
                        pendingInviteLink = pendingInviteLink,
                        pendingChatPubkey = pendingChatPubkey,
                        pendingGroupInvite = pendingGroupInvite,
                        pendingGroupChatId = pendingGroupChatId,
                        pendingChannelInvite = pendingChannelInvite,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent delivered to the running activity goes through the same link routing as the
        // launch intent.
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Intents without data, such as a plain launcher start, change nothing.
        val uri = intent?.data ?: return
        val s = uri.toString()
        // The full invite string is kept, prefix included, for whoever reads pendingInviteLink.
        if (s.startsWith("mesh://invite/")) {
            Log.i("MainActivity", "deep-link invite")
            pendingInviteLink.value = s
            return
        }
        if (s.startsWith("mesh://chat/")) {
            val pk = s.removePrefix("mesh://chat/").trim(*charArrayOf())
            if (pk.isNotEmpty()) {
                Log.i("MainActivity", "deep-link chat: $pk")
                pendingChatPubkey.value = pk
            }
            return
        }
        if (s.startsWith("mesh://contact/")) {
            // A contact link that ContactInvite.parse rejects (null) is dropped without notice; a
            // parsed one is stored on the container, as the QR scanner does.
            val cmd = ContactInvite.parse(s)
            if (cmd != null) {
                Log.i("MainActivity", "deep-link contact: $cmd")
                container.pendingAddUsername.value = cmd
            }
            return
        }
        if (s.startsWith("mesh://groupchat/")) {
            val groupId = s.removePrefix("mesh://groupchat/").trim(*charArrayOf())
            if (groupId.isNotEmpty()) {
                Log.i("MainActivity", "deep-link group chat: $groupId")
                pendingGroupChatId.value = groupId
            }
            return
        }
        // Group and channel invite links are stored whole; handleGroupInviteInternal parses the
        // group form.
        if (s.startsWith("mesh://group/")) {
            Log.i("MainActivity", "deep-link group invite: $s")
            pendingGroupInvite.value = s
            return
        }
        if (s.startsWith("mesh://channel/")) {
            Log.i("MainActivity", "deep-link channel invite: $s")
            pendingChannelInvite.value = s
        }
    }

    /** Show over lock screen and ask the keyguard to dismiss. */
    fun enableLockScreenShow() {
        // Lets the activity appear over the lock screen and wake the display.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // The null callback means the outcome of the dismiss request is not observed.
        km?.requestDismissKeyguard(this, null)
    }

    /** Restore normal lock-screen behavior. */
    fun disableLockScreenShow() {
        // Reverses only the two window flags; a keyguard already dismissed stays dismissed.
        setShowWhenLocked(false)
        setTurnScreenOn(false)
    }

    /**
     * Process a `mesh://group/...` invite link. Fetches the group's signed
     * state from the relay, verifies it and the invite, and (if the user is
     * not already a member) sends a join request to the inviter.
     *
     * If the group has open join enabled, polls briefly for the membership to
     * be persisted. Problems are reported as [GroupInviteOutcome.Invalid].
     */
    internal suspend fun handleGroupInviteInternal(raw: String): GroupInviteOutcome {
        // Steps run in a fixed order, and each one returns early on failure: parse, fetch state,
        // verify state signature, check that the inviter is an admin, verify the invite, load the
        // identity, check membership, send the request, and then optionally poll.
        val invite = GroupInviteCodec.parse(raw)
            ?: return GroupInviteOutcome.Invalid("malformed_link")

        // The fetch runs on the app's relay connection, opened first if needed.
        val relay = withContext(Dispatchers.IO) { container.openRelay() }

        // Listen for the group's state snapshot. Subscribe before calling
        // sendGroupStateFetch so the relay's reply isn't missed.
        val state = withTimeoutOrNull(15_000) {
            // first collects only until a Snapshot or Error for this groupId arrives; events for
            // other groups are skipped. If neither arrives within 15 s, withTimeoutOrNull yields
            // null.
            val ev = container.groupRelayEventsForInvite()
                .onSubscription { relay.sendGroupStateFetch(invite.groupId) }
                .first {
                    (it is GroupRelayEvent.Snapshot && it.groupId == invite.groupId) ||
                        (it is GroupRelayEvent.Error && it.groupId == invite.groupId)
                }
            // An Error for the group maps to null, so an error and a timeout both end as
            // state_fetch_failed.
            when (ev) {
                is GroupRelayEvent.Snapshot -> ev.snapshotJson to ev.sigB64
                else -> null
            }
        } ?: return GroupInviteOutcome.Invalid("state_fetch_failed")

        // json is the snapshot text and sig its Base64 signature, as emitted by the Snapshot
        // event.
        val (json, sig) = state
        val parsed = GroupStateCodec.parse(json)
        // The snapshot signature is checked against the admin key named in the parsed snapshot,
        // before any member data is used below.
        if (!GroupStateCodec.verify(json, sig, parsed.signedByAdminPubKey)) {
            return GroupInviteOutcome.Invalid("")
        }

        // Confirm that the sender of the invite is an admin in the relay's
        // authoritative state.
        val inviterIsAdmin = parsed.members.any {
            it.pubKey == invite.inviterPubKey && it.role == "ADMIN"
        }
        // The role must equal the exact string ADMIN; a member with any other role does not count
        // as admin.
        if (!inviterIsAdmin) return GroupInviteOutcome.Invalid("inviter_not_admin")
        // The invite's own signature is checked with the inviter key just confirmed as an admin of
        // the group.
        if (!GroupInviteCodec.verify(invite, invite.inviterPubKey)) {
            return GroupInviteOutcome.Invalid("")
        }

        // Key storage is read on the IO dispatcher; without a stored identity there is no key to
        // compare and no way to send.
        val id = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
            ?: return GroupInviteOutcome.Invalid("no_identity")
        val myPub = id.identityKey.encodedPublicKey()
        // Membership is an exact match of the encoded public key against each member in the signed
        // snapshot.
        if (parsed.members.any { it.pubKey == myPub }) {
            return GroupInviteOutcome.AlreadyMember(invite.groupId)
        }

        // Send the join request directly to the inviter.
        val body = "mesh-group-join-request:" +
            GroupInviteCodec.buildJoinRequestBody(invite)
        // The join request travels over the same relay connection that fetched the state.
        val sent = withContext(Dispatchers.IO) {
            container.sendDirectText(invite.inviterPubKey, body, relay)
        }
        // sendDirectText reports delivery as a boolean; false ends with send_failed and nothing is
        // polled.
        if (!sent) return GroupInviteOutcome.Invalid("send_failed")

        val needsOpenJoin = parsed.openJoin

        // Without open join, the inviter decides later, so the caller only learns that the request
        // was sent.
        if (!needsOpenJoin) return GroupInviteOutcome.RequestSent(invite.groupId)

        // With open join, poll briefly for the group to be persisted with us
        // as a member.
        repeat(8) {
            // The first check waits 1.5 s, and eight rounds add up to at most 12 s of delay, plus
            // the time spent in each IO call.
            delay(1_500)
            val ok = withContext(Dispatchers.IO) {
                container.ensureGroupPersistedIfMember(invite.groupId, relay)
            }
            // This return leaves handleGroupInviteInternal itself, because repeat is inline, so
            // the remaining rounds are skipped.
            if (ok) return GroupInviteOutcome.Joined(invite.groupId)
        }

        // If the membership is not seen after all eight checks, the outcome falls back to
        // RequestSent, the same as without open join.
        return GroupInviteOutcome.RequestSent(invite.groupId)
    }
}

/**
 * Every destination of the app's graph. The start destination passed to the NavHost must be one
 * of the routes registered here.
 */
internal fun NavGraphBuilder.nav_graph(
    navController: NavHostController,
    container: AppContainer,
    context: Context,
) {
    // Routes with a {name} segment read that segment back from the entry's arguments as a string
    // inside their destination.
    composable(Screen.Onboarding.route) {
        OnboardingScreen(navController, container)
    }

    composable(Screen.SeedPhrase.route) {
        SeedPhraseDestination(container, navController, it)
    }

    composable(Screen.ChatList.route) {
        ChatListDestination(container, navController)
    }

    // A missing folderId becomes "new" inside FolderEditDestination.
    composable("folders/edit/{folderId}") {
        FolderEditDestination(container, navController, it)
    }

    // Deep links from the pending-chat collector arrive here, with the raw key taken from the
    // path.
    composable("chat/{contactPubKey}") {
        ChatDestination(container, navController, it)
    }

    composable(Screen.Settings.route) {
        SettingsDestination(navController, container)
    }

    // Claiming a username later uses the username screen with its own view model.
    composable(Screen.ClaimUsername.route) {
        UsernameDestination(container, navController)
    }

    composable("contact_profile/{contactPubKey}") {
        ContactProfileEntry(container, navController, it)
    }

    composable(Screen.Username.route) {
        OnboardingEntry(container, navController, it)
    }

    // Registers the enter-code, show-code and pairing-complete destinations.
    pairingGraph(container, navController)

    // Registers the My QR destination.
    qrGraph(container, navController)

    composable(Screen.ScanQr.route) {
        scanQrRoute(navController, container, it)
    }

    composable(Screen.Calls.route) {
        callsRoute(navController, container, it)
    }

    // Group chats.
    composable(Screen.GroupList.route) {
        groupsRoute(navController, container, it)
    }
    composable(Screen.GroupCreate.route) {
        groupCreateRoute(container, navController, it)
    }
    composable("groups/chat/{groupId}") {
        groupChatRoute(container, navController, it)
    }
    composable("groups/members/{groupId}") {
        groupMembersRoute(container, navController, it)
    }

    // Channels.
    composable(Screen.ChannelList.route) {
        channelsRoute(container, navController, it)
    }
    composable(Screen.ChannelCreate.route) {
        channelCreateRoute(container, navController, it)
    }
    composable("channel/{channelId}") {
        channelFeedRoute(container, navController, it)
    }
    composable("channel/{channelId}/post/{postId}") {
        channelPostRoute(container, navController, it)
    }
    composable("channel/{channelId}/settings") {
        channelSettingsRoute(container, navController, it)
    }

    // Calls; the video flag opens the camera on the outgoing screen.
    composable(
        route = "call/outgoing/{contactPub}?video={video}",
        arguments = listOf(
            navArgument("contactPub", ::stringArgumentBuilder),
            navArgument("video", ::boolArgumentBuilder)
        )
    ) {
        // video uses boolArgumentBuilder, so a route without the query, such as call/outgoing/abc,
        // gives false, and ?video=true gives true.
        outgoingCallRoute(container, navController, it)
    }

    // Incoming 1:1 call, the live call, incoming group call and the group call itself.
    callRoutes(container, context, navController)
}

/**
 * Requires the Onboarding entry on the back stack: getBackStackEntry throws
 * IllegalArgumentException when it is absent. remember keyed on this entry does the lookup once
 * per SeedPhrase entry.
 */
@Composable
private fun SeedPhraseDestination(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The view model is scoped to the onboarding entry so both screens share it.
    val onboardingEntry = remember(backStackEntry) {
        navController.getBackStackEntry(Screen.Onboarding.route)
    }
    // The factory's last argument is a callback that calls container.onIdentityChanged.
    val onboardingViewModel: OnboardingViewModel = viewModel(
        viewModelStoreOwner = onboardingEntry,
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            container.onIdentityChanged()
        },
    )
    SeedPhraseScreen(navController, onboardingViewModel)
}

/**
 * The ready flag tells "still loading" apart from "no identity", since both have a null identity
 * value.
 */
@Composable
private fun ChatListDestination(
    container: AppContainer,
    navController: NavHostController,
) {
    val ready = remember { mutableStateOf(false) }
    // The ready state is handed to the producer; the branches below only send the user to
    // onboarding once ready is true and the identity is still null.
    val identity = produceState<Identity?>(initialValue = null, producer = IdentityWithLoadFlag(container, ready)).value
    if (!ready.value) {
        // Nothing is shown until the identity lookup has finished.
    } else if (identity != null) {
        ChatListScreen(navController, container, identity)
    } else {
        LaunchedEffect(Unit) {
            // popUpTo(0) with inclusive clears the whole back stack, so Back cannot return to the
            // chat list without an identity.
            navController.navigate(Screen.Onboarding.route) {
                popUpTo(0) { inclusive = true }
            }
        }
    }
}

@Composable
private fun FolderEditDestination(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // With no folderId argument, "new" is passed to FolderEditScreen.
    val folderId = backStackEntry.arguments?.getString("folderId") ?: "new"
    val identity = produceState<Identity?>(initialValue = null, producer = IdentityProducer(container)).value
    // While the identity is loading, or if none is found, nothing is composed.
    if (identity == null) return
    FolderEditScreen(navController, container, identity, folderId)
}

@Composable
private fun ChatDestination(
    container: AppContainer,
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing key composes nothing, and no lookups are started.
    val contactPubKey = backStackEntry.arguments?.getString("contactPubKey") ?: return
    val identity = produceState<Identity?>(initialValue = null, producer = IdentityProducer(container)).value
    // Keyed on the key so the lookup reruns when the argument changes. Only the first matching
    // contact is used.
    val contact = produceState<Contact?>(
        initialValue = null,
        contactPubKey,
        producer = ContactProducer(container, contactPubKey),
    ).value
    // The screen appears only once both lookups have produced values; until then nothing is drawn.
    if (identity == null || contact == null) return
    ChatScreen(navController, container, identity, contact)
}

@Composable
private fun SettingsDestination(
    navController: NavHostController,
    container: AppContainer,
) {
    // Passes straight through to SettingsScreen.
    SettingsScreen(navController, container)
}

@Composable
private fun UsernameDestination(
    container: AppContainer,
    navController: NavHostController,
) {
    // With no explicit owner, this view model is scoped to the ClaimUsername back stack entry, not
    // to Onboarding as in SeedPhraseDestination.
    val onboardingViewModel: OnboardingViewModel = viewModel(
        factory = OnboardingViewModel.factory(container.keyStore, container.backupManager) {
            container.onIdentityChanged()
        },
    )
    val identity = produceState<Identity?>(initialValue = null, producer = IdentityProducer(container)).value
    if (identity == null) return
    // The last argument pops this screen when UsernameScreen calls it.
    UsernameScreen(container, identity, onboardingViewModel, { navController.popBackStack() })
}

private fun NavGraphBuilder.pairingGraph(
    container: AppContainer,
    navController: NavHostController,
) {
    composable(Screen.PairingEnterCode.route) {
        // Each pairing destination asks for a PairingViewModel under its own back stack entry, so
        // the three screens do not share an instance.
        val viewModel = viewModel<PairingViewModel>(factory = pairingViewModelFactory(container))
        PairingEnterCodeScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onComplete = {
                navController.navigate(Screen.ChatList.route) {
                    // Removes Onboarding and everything above it, so Back from the chat list does
                    // not lead into pairing.
                    popUpTo(Screen.Onboarding.route) { inclusive = true }
                }
            },
        )
    }
    composable(Screen.PairingShowCode.route) {
        // The identity loads on the IO dispatcher; the value stays null until the load ends.
        val identity by produceState<Identity?>(null) {
            value = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
        }
        // Nothing is shown until the identity has loaded.
        val currentIdentity = identity ?: return@composable
        val viewModel = viewModel<PairingViewModel>(factory = pairingViewModelFactory(container))
        PairingShowCodeScreen(
            container = container,
            identity = currentIdentity,
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onPairingComplete = {
                navController.navigate(Screen.PairingComplete.route) { launchSingleTop = true }
            },
        )
    }
    composable(Screen.PairingComplete.route) {
        val scope = rememberCoroutineScope()
        val viewModel = viewModel<PairingViewModel>(factory = pairingViewModelFactory(container))
        // onWipe resets the view model, starts resetAllState on the IO dispatcher without waiting
        // for it, and navigates at once.
        PairingCompleteScreen(
            onWipe = {
                // Wipes local state and restarts onboarding with an empty back stack.
                viewModel.wipeAndReset()
                scope.launch(Dispatchers.IO) { container.resetAllState() }
                navController.navigate(Screen.Onboarding.route) { popUpTo(0) { inclusive = true } }
            },
        )
    }
}

private fun NavGraphBuilder.qrGraph(
    container: AppContainer,
    navController: NavHostController,
) {
    composable(Screen.MyQr.route) {
        // username stays null while loading and also when none is stored; MyQrScreen is shown in
        // both cases, unlike PairingShowCode.
        val username by produceState<String?>(null) {
            // A missing username and one still loading both give null here.
            value = withContext(Dispatchers.IO) { container.keyStore.loadUsername() }
        }
        MyQrScreen(
            username = username,
            onClaimUsername = { navigateToClaimUsername(navController) },
            onBack = { navController.popBackStack() },
            // The link names the relay's host:port as the invite's home node.
            publishInvite = { container.inviteManager.publish(java.net.URI(container.keyStore.loadRelayUrls().first()).authority) },
        )
    }
}

internal fun navigateToClaimUsername(controller: NavHostController) {
    // Pushes ClaimUsername on top of the current screen; popBackFromClaimUsername undoes it.
    controller.navigate(Screen.ClaimUsername.route)
}

internal fun popBackFromClaimUsername(controller: NavHostController) {
    // Pops whatever entry is on top, which is ClaimUsername only if it was pushed last.
    controller.popBackStack()
}

@Composable
private fun scanQrRoute(
    controller: NavHostController,
    container: AppContainer,
    backStack: NavBackStackEntry,
) {
    // The context is captured during composition for the Toast shown from the scan callback.
    val context = LocalContext.current
    ScanQrScreen(
        onScanned = { raw ->
            controller.popBackStack()
            val invite = ContactInvite.parse(raw)
            if (invite != null) {
                container.pendingAddUsername.value = invite
            } else {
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
    // The back stack entry is not used; the screen gets only the controller and the container.
    CallsScreen(navController = controller, container = container)
}

@Composable
private fun groupsRoute(
    controller: NavHostController,
    container: AppContainer,
    backStack: NavBackStackEntry,
) {
    // Like callsRoute, only the controller and the container are passed.
    GroupsScreen(navController = controller, container = container)
}

// The identity is resolved asynchronously; nothing is shown until it is known.
@Composable
private fun groupCreateRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    val identity by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    val id = identity ?: return
    // Keyed on the identity, so coreRelay runs once per identity and not on every recomposition.
    val connection = remember(id) { container.coreRelay(id) }
    GroupCreateScreen(
        navController = controller,
        container = container,
        relay = connection,
    )
}

@Composable
private fun groupChatRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    // Without a groupId argument nothing is composed, and the identity is never loaded.
    val groupId = backStack.arguments?.getString("groupId") ?: return
    val identity by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    val id = identity ?: return
    // Requires both the groupId argument and a loaded identity; otherwise nothing is drawn.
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
    // Same pattern as groupChatRoute: a missing groupId or identity composes nothing.
    val groupId = backStack.arguments?.getString("groupId") ?: return
    val identity by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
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
    val identity by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    // connection stays null until the identity loads, and ChannelsScreen is drawn in both states.
    val connection = identity?.let { remember(it) { container.coreRelay(it) } }
    ChannelsScreen(
        navController = controller,
        container = container,
        connection = connection,
    )
}

@Composable
private fun channelCreateRoute(
    container: AppContainer,
    controller: NavHostController,
    backStack: NavBackStackEntry,
) {
    val identity by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    val id = identity ?: return
    val connection = remember(id) { container.coreRelay(id) }
    // A new orchestrator is built only when the connection changes, which follows the identity.
    val orchestrator = remember(connection) { container.newChannelOrchestrator(connection) }
    ChannelCreateScreen(
        navController = controller,
        orchestrator = orchestrator,
        container = container,
    )
}

@Composable
private fun channelFeedRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Without a channelId nothing is composed, and the identity is not loaded.
    val channelId = backStackEntry.arguments?.getString("channelId") ?: return

    val identityState by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    // Nothing is drawn until a non-null identity has loaded, since the initial value is null.
    val identity = identityState ?: return

    // Keyed on identity, so the relay is built once per identity and survives recomposition.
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
    // Both path arguments must be present; a missing one composes nothing.
    val postId = backStackEntry.arguments?.getString("postId") ?: return

    val identityState by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    val identity = identityState ?: return

    // Same per-identity remembered relay as the feed and settings routes.
    val conn = remember(identity) { container.coreRelay(identity) }

    ChannelPostScreen(
        channelId = channelId,
        postId = postId,
        container = container,
        relay = conn,
        onBack = { nav.popBackStack() }
    )
}

@Composable
private fun channelSettingsRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // The channelId comes from the channel/{channelId}/settings path.
    val channelId = backStackEntry.arguments?.getString("channelId") ?: return

    val identityState by produceState<Identity?>(initialValue = null, producer = IdentityProducer(container))
    val identity = identityState ?: return

    val conn = remember(identity) { container.coreRelay(identity) }

    // onBack pops one screen, while onDeleted returns to the channel list and keeps it.
    ChannelSettingsScreen(
        channelId = channelId,
        container = container,
        relay = conn,
        onBack = { nav.popBackStack() },
        onDeleted = {
            // After leaving or deleting the channel, do not stay on its members or settings screen.
            nav.popBackStack(Screen.ChannelList.route, inclusive = false)
        }
    )
}

/**
 * Used by reference in navArgument for contactPub.
 */
private fun stringArgumentBuilder(argumentBuilder: NavArgumentBuilder) {
    argumentBuilder.type = NavType.StringType
}

private fun boolArgumentBuilder(argumentBuilder: NavArgumentBuilder) {
    // Declares video as a boolean with default false, which makes the query parameter optional.
    argumentBuilder.type = NavType.BoolType
    argumentBuilder.defaultValue = false
}

@Composable
private fun outgoingCallRoute(
    container: AppContainer,
    nav: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // A missing contact key composes nothing.
    val pub = backStackEntry.arguments?.getString("contactPub") ?: return
    // arguments cannot be null here: the previous line has already returned if it were.
    val video = backStackEntry.arguments!!.getBoolean("video", false)

    // The screen reads the call state from this controller in onEnded.
    val callState = container.callController()

    // Provisional name (start of the key), replaced once the contact is known
    val initialName = pub.take(8)
    // Keyed on pub, so the lookup reruns for a different contact. An unknown contact keeps the
    // key prefix.
    val calleeName by produceState(initialName, pub) {
        // The producer delegates to produceContactName with the container and the key.
        produceContactName(container, pub)
    }

    OutgoingCallScreen(
        contactPubKey = pub,
        displayName = calleeName,
        withVideo = video,
        callController = callState,
        onEnded = {
            if (callState.state.value == CallState.CONNECTED) {
                // A call that ended while CONNECTED goes on to call/in, with the stack trimmed
                // back to the chat list (kept) below it.
                nav.navigate("call/in") {
                    popUpTo(Screen.ChatList.route) { inclusive = false }
                }
            } else {
                // Any other end state returns to the chat list and drops the call screens above
                // it.
                nav.popBackStack(Screen.ChatList.route, inclusive = false)
            }
        }
    )
}
