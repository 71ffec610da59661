package com.jalrivan.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.network.ConnectionState
import com.jalrivan.app.push.JalriVanFirebaseMessagingService
import com.jalrivan.app.push.PushTokenProvider
import com.jalrivan.app.push.PushTokenSyncer
import com.jalrivan.stubs.relay.RelayServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Bob: onboards with a @username, adds Alice (peer.alice) and, on each line from [BackgroundTest], sends a message
 * ("msg TEXT") or calls her ("call"), until "bye"; after the call he reports his call-log row.
 */
@RunWith(RobolectricTestRunner::class)
class SenderPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        compose.launchOnboarded("Bob", System.getProperty("peer.username")).use { scenario ->
            PeerLink.say("ready", container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            PeerLink.heard()
            compose.addContactFromChatList(System.getProperty("peer.alice"))
            while (true) {
                val line = PeerLink.heard()
                if (line.startsWith("msg ")) {
                    val text = line.removePrefix("msg ")
                    compose.onNodeWithTag("message_input").performTextInput(text)
                    compose.onNodeWithTag("chat_send").performClick()
                    // "sent" once the relay has taken it: written, then a lookup answered after it on the same connection.
                    val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
                    val to = container.keyStore.loadContacts().single().identityPubKey
                    Harness.waitUntil(what = "written") { io { container.messageDao.findConversationOnce(me, to) }.any { it.plaintext == text && it.status != "sending" } }
                    io { container.checkUsernameOwnership(System.getProperty("peer.username")) }
                    PeerLink.say("sent", "-")
                } else if (line == "call") {
                    val calls = container.callController()
                    compose.onNodeWithTag("chat_call_audio").performClick()
                    compose.waitForTag("call_outgoing_screen")
                    Harness.waitUntil(what = "calling") { calls.state.value == CallState.CALLING }
                    PeerLink.say("calling", "-")
                    Harness.waitUntil(60_000, "call ended") { calls.state.value == CallState.IDLE }
                    val row = runBlocking { container.messageDatabase.callLogDao().all() }.first()
                    PeerLink.say("log", "${row.direction} ${row.outcome}")
                    compose.waitForTag("chat_list_fab")
                    compose.onNodeWithTag("chat_row_" + container.keyStore.loadContacts().single().identityPubKey).performClick()
                    compose.waitForTag("message_input")
                } else if (line.startsWith("gmsg ")) {
                    val (gid, text) = line.removePrefix("gmsg ").split(" ", limit = 2)
                    Harness.waitUntil(60_000, "group stored") { offMain { container.groupStore.getGroup(gid) } != null }
                    offMain { container.newGroupOrchestrator(container.coreRelay(container.keyStore.loadIdentity()!!)).sendText(gid, text) }
                    PeerLink.say("sent", "-")
                } else {
                    return
                }
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val compose = appComposeRule()

    private val nm get() = Harness.app.getSystemService(NotificationManager::class.java)

    /** The tap of a posted notification: the activity intent its content PendingIntent holds. */
    private fun tapIntent(n: Notification): Intent? = n.contentIntent?.let { shadowOf(it).savedIntent }

    /** Lets the process lifecycle see that no activity is visible any more (it reports the stop after a short delay). */
    private fun toBackground() = repeat(30) { Harness.tick() }

    /** Onboards against [relay] (a relay of this test's own, so it can be stopped) and returns the connection. */
    private fun onboardOn(relay: RelayServer): com.jalrivan.app.network.RelayConnection {
        val container = Harness.app.container
        container.keyStore.saveRelayUrls(listOf(relay.url))
        compose.onboard("Alice", null)
        Harness.waitUntil(what = "connected") { container.currentRelay?.state?.value == ConnectionState.Connected }
        return container.currentRelay!!
    }

    /**
     * Job 1: PersistentService holds one relay connection, which comes back after the relay drops it; a contact
     * saved meanwhile is backed up on the reconnect (issue 11's backup on connect).
     */
    @Test
    fun persistentConnectionReconnectsAfterDrop() {
        val relay = RelayServer(0).apply { start() }
        Harness.app.container.keyStore.saveRelayUrls(listOf(relay.url))
        ActivityScenario.launch(MainActivity::class.java).use {
            Harness.runStartedServices()
            val conn = onboardOn(relay)
            relay.stop()
            Harness.waitUntil(what = "drop seen") { conn.state.value != ConnectionState.Connected }
            val container = Harness.app.container
            container.keyStore.saveContact(com.jalrivan.app.model.Contact("Carol", com.jalrivan.app.crypto.IdentityKey.generate().encodedPublicKey()))
            assertTrue(container.backupManager.dirtyForTest())
            val again = RelayServer(relay.port).apply { start() }
            try {
                // Well inside the 30 s debounce: the upload comes from the connect.
                Harness.waitUntil(20_000, "backup uploaded on connect") { !container.backupManager.dirtyForTest() }
                Harness.waitUntil(30_000, "reconnected") { conn.state.value == ConnectionState.Connected }
                assertSame(conn, Harness.app.container.currentRelay)
            } finally {
                again.stop()
            }
        }
    }

    /** Job 3: without Play services no token is fetched or registered; a new token forgets the synced one. */
    @Test
    fun noPushTokenWithoutPlayServices() {
        val relay = RelayServer(0).apply { start() }
        try {
            Harness.app.container.keyStore.saveRelayUrls(listOf(relay.url))
            ActivityScenario.launch(MainActivity::class.java).use {
                Harness.runStartedServices()
                val conn = onboardOn(relay)
                val container = Harness.app.container
                runBlocking { container.pushTokenSyncer.syncIfChanged(conn) }
                val prefs = Harness.app.getSharedPreferences("push", Context.MODE_PRIVATE)
                assertEquals(false, container.pushTokenProvider.gmsAvailable())
                assertNull(prefs.getString("synced_token", null))
                val tokens = RelayServer::class.java.getDeclaredField("pushTokens").apply { isAccessible = true }.get(relay) as Map<*, *>
                assertTrue(tokens.isEmpty())

                // With Play services but no token to be had (no Firebase project here), nothing is sent or cached either.
                runBlocking { PushTokenSyncer(PushTokenProvider(Harness.app, gmsCheck = { true }), prefs).syncIfChanged(conn) }
                assertNull(prefs.getString("synced_token", null))
                assertTrue(tokens.isEmpty())

                prefs.edit().putString("synced_token", "old").apply()
                Robolectric.buildService(JalriVanFirebaseMessagingService::class.java).create().get().onNewToken("new")
                assertNull(prefs.getString("synced_token", null))
            }
        } finally {
            relay.stop()
        }
    }

    /**
     * Jobs 1, 2 and 4: with no screen open, a message is stored and notified, and its tap opens the chat; a call rings
     * with a full-screen notification whose tap opens the incoming-call screen; a group message's tap opens the group
     * chat; with the relay closed, a wake push runs WakeupWorker, which reopens it and takes the queued message.
     */
    @Test
    fun backgroundMessagesCallsAndWakePush() {
        val alice = "alice" + (System.nanoTime() % 100000)
        val bob = "bob" + (System.nanoTime() % 100000)
        val container = Harness.useRelay()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        Harness.runStartedServices()
        compose.onboard("Alice", alice)
        // Bob starts once Alice's username is registered, so the two proofs of work do not share the CPU.
        Peer(SenderPeer::class, "peer.username" to bob, "peer.alice" to alice).use { peer ->
            val bobPub = peer.await("ready")
            compose.addContactFromChatList(bob)
            peer.tell("go")
            scenario.close()
            toBackground()

            peer.tell("msg hello in the background")
            peer.await("sent")
            Harness.waitUntil(what = "notified") { shadowOf(nm).allNotifications.any { tapIntent(it)?.data?.toString() == "mesh://chat/$bobPub" } }
            val myPub = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
            assertTrue(runBlocking { container.messageDao.findConversationOnce(myPub, bobPub) }.any { it.plaintext == "hello in the background" })
            val msgTap = shadowOf(nm).allNotifications.firstNotNullOf { tapIntent(it)?.takeIf { i -> i.data?.toString() == "mesh://chat/$bobPub" } }
            ActivityScenario.launch<MainActivity>(msgTap).use {
                compose.waitForText("hello in the background")
                compose.waitForTag("message_input")
            }
            toBackground()

            lockScreen()
            peer.tell("call")
            peer.await("calling")
            Harness.waitUntil(what = "ringing") { shadowOf(nm).allNotifications.any { it.fullScreenIntent != null } }
            val ring = shadowOf(nm).allNotifications.first { it.fullScreenIntent != null }
            ActivityScenario.launch<MainActivity>(tapIntent(ring)!!).use {
                compose.waitForTag("call_incoming_screen")
                compose.onNodeWithTag("call_incoming_decline").performClick()
                assertEquals("out declined", peer.await("log"))
                // The screen sees the call end on its next frame, clears the pending offer and closes.
                compose.waitForTag("chat_list_fab")
            }
            toBackground()

            // A group message in the background: its notification's tap opens the group's chat.
            val gid = offMain { container.newGroupOrchestrator(container.coreRelay(container.keyStore.loadIdentity()!!)).create("Crew", listOf(bobPub to com.jalrivan.app.groups.GroupRole.MEMBER)) }
            peer.tell("gmsg $gid hello group")
            peer.await("sent")
            Harness.waitUntil(what = "group notified") { shadowOf(nm).allNotifications.any { tapIntent(it)?.data?.toString() == "mesh://groupchat/$gid" } }
            ActivityScenario.launch<MainActivity>(shadowOf(nm).allNotifications.firstNotNullOf { tapIntent(it)?.takeIf { i -> i.data?.toString() == "mesh://groupchat/$gid" } }).use {
                compose.waitForText("hello group")
                compose.waitForTag("group_topbar")
            }
            toBackground()

            // Wake push: the relay is closed, Bob's message waits in its mailbox until the worker reopens it.
            val conn = container.currentRelay!!
            conn.disconnect()
            Harness.waitUntil(what = "closed") { conn.state.value != ConnectionState.Connected }
            peer.tell("msg queued while closed")
            peer.await("sent")
            repeat(40) { Harness.tick() }
            val stored = { runBlocking { container.messageDao.findConversationOnce(myPub, bobPub) }.any { it.plaintext == "queued while closed" } }
            assertTrue(!stored())
            // What the manifest's startup provider does when the app's process starts (Robolectric runs no providers
            // and names no process).
            org.robolectric.shadows.ShadowApplication.setProcessName(Harness.app.packageName)
            Harness.app.applicationInfo.processName = Harness.app.packageName
            androidx.startup.AppInitializer.getInstance(Harness.app).initializeComponent(androidx.work.WorkManagerInitializer::class.java)
            Robolectric.buildService(JalriVanFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "wake") }))
            val wm = WorkManager.getInstance(Harness.app)
            assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(JalriVanFirebaseMessagingService.UNIQUE_WORK_NAME).get().single().state)
            // The host reports a connected network to WorkManager's constraint tracking.
            val cm = Harness.app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }
            Harness.waitUntil(40_000, "wakeup worker done") {
                cm.activeNetwork?.let { net -> shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) } }
                wm.getWorkInfosForUniqueWork(JalriVanFirebaseMessagingService.UNIQUE_WORK_NAME).get().single().state == WorkInfo.State.SUCCEEDED
            }
            assertTrue(stored())
            assertEquals(ConnectionState.Connected, conn.state.value)
            val n = shadowOf(nm).allNotifications.first { tapIntent(it)?.data?.toString() == "mesh://chat/$bobPub" }
            assertEquals("queued while closed", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            // The reopened relay hands back nothing already handled: the declined call does not ring again.
            repeat(20) { Harness.tick() }
            assertEquals(CallState.IDLE, container.callController().state.value)
            assertEquals(listOf("in declined"), callLog(container, bobPub).map { "${it.direction} ${it.outcome}" })
            peer.tell("bye")
            peer.finish()
        }
    }
}
