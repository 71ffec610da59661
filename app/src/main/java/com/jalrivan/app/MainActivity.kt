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
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.core.content.ContextCompat
import com.jalrivan.app.crypto.SeedPhrase
import com.jalrivan.app.groups.GroupInviteCodec
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.invite.ContactInvite
import com.jalrivan.app.push.PersistentService
import com.jalrivan.app.ui.theme.JalriVanTheme
import com.jalrivan.app.ui.theme.ThemeManager
import com.jalrivan.app.util.LocaleManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * Single-activity host for the Compose UI.
 */
class MainActivity : ComponentActivity() {

    private lateinit var container: AppContainer
    private val pendingInviteLink = MutableStateFlow<String?>(null)
    private val pendingChatPubkey = MutableStateFlow<String?>(null)
    private val pendingGroupInvite = MutableStateFlow<String?>(null)
    private val pendingGroupChatId = MutableStateFlow<String?>(null)
    private val pendingChannelInvite = MutableStateFlow<String?>(null)

    // Microphone permission launcher, requested on launch. The result is ignored.
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // Apply persisted locale to the Activity context before any UI loads.
    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Load persisted seed-phrase preference once.
        SeedPhrase.init(this)
        // Load persisted theme so every composable starts with the right colors.
        ThemeManager.init(this)
        container = (application as JalriVanApp).container

        // Notification permission (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
            if (nm != null && !nm.canUseFullScreenIntent()) {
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
        handleIntent(intent)

        setContent {
            val theme by ThemeManager.theme.collectAsState()
            val useDark = when (theme) {
                "dark"  -> true
                "light" -> false
                else    -> isSystemInDarkTheme()
            }
            JalriVanTheme(darkTheme = useDark) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .semantics { testTagsAsResourceId = true }
                ) {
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
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        val s = uri.toString()
        if (s.startsWith("mesh://invite/")) {
            Log.i("MainActivity", "deep-link invite: $s")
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
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val km = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        km?.requestDismissKeyguard(this, null)
    }

    /** Restore normal lock-screen behavior. */
    fun disableLockScreenShow() {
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
        val invite = GroupInviteCodec.parse(raw)
            ?: return GroupInviteOutcome.Invalid("malformed_link")

        // Open a relay connection for the duration of the state fetch.
        val relay = withContext(Dispatchers.IO) { container.openRelay() }

        // Listen for the group's state snapshot. Subscribe before calling
        // sendGroupStateFetch so the relay's reply isn't missed.
        val state = withTimeoutOrNull(15_000) {
            val ev = container.groupRelayEventsForInvite()
                .onSubscription { relay.sendGroupStateFetch(invite.groupId) }
                .first {
                    (it is GroupRelayEvent.Snapshot && it.groupId == invite.groupId) ||
                        (it is GroupRelayEvent.Error && it.groupId == invite.groupId)
                }
            when (ev) {
                is GroupRelayEvent.Snapshot -> ev.snapshotJson to ev.sigB64
                else -> null
            }
        } ?: return GroupInviteOutcome.Invalid("state_fetch_failed")

        val (json, sig) = state
        val parsed = GroupStateCodec.parse(json)
        if (!GroupStateCodec.verify(json, sig, parsed.signedByAdminPubKey)) {
            return GroupInviteOutcome.Invalid("")
        }

        // Confirm that the sender of the invite is an admin in the relay's
        // authoritative state.
        val inviterIsAdmin = parsed.members.any {
            it.pubKey == invite.inviterPubKey && it.role == "ADMIN"
        }
        if (!inviterIsAdmin) return GroupInviteOutcome.Invalid("inviter_not_admin")
        if (!GroupInviteCodec.verify(invite, invite.inviterPubKey)) {
            return GroupInviteOutcome.Invalid("")
        }

        val id = withContext(Dispatchers.IO) { container.keyStore.loadIdentity() }
            ?: return GroupInviteOutcome.Invalid("no_identity")
        val myPub = id.identityKey.encodedPublicKey()
        if (parsed.members.any { it.pubKey == myPub }) {
            return GroupInviteOutcome.AlreadyMember(invite.groupId)
        }

        // Send the join request directly to the inviter.
        val body = "mesh-group-join-request:" +
            GroupInviteCodec.buildJoinRequestBody(invite)
        val sent = withContext(Dispatchers.IO) {
            container.sendDirectText(invite.inviterPubKey, body, relay)
        }
        if (!sent) return GroupInviteOutcome.Invalid("send_failed")

        val needsOpenJoin = parsed.openJoin

        if (!needsOpenJoin) return GroupInviteOutcome.RequestSent(invite.groupId)

        // With open join, poll briefly for the group to be persisted with us
        // as a member.
        repeat(8) {
            delay(1_500)
            val ok = withContext(Dispatchers.IO) {
                container.ensureGroupPersistedIfMember(invite.groupId, relay)
            }
            if (ok) return GroupInviteOutcome.Joined(invite.groupId)
        }

        return GroupInviteOutcome.RequestSent(invite.groupId)
    }
}
