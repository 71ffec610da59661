/*
 * Tests audio, video and group calls in two ways. The end-to-end tests drive Alice's screens
 * against a relay, while a Peer runs CalleePeer or GroupCallPeer with system properties for the
 * other side. The two sides keep in step through named lines: one side's PeerLink.say or peer.tell
 * unblocks the other's await or heard. The rule tests skip the UI and relay, wiring
 * CallControllers together through Party's in-memory net and advancing the main looper's clock
 * with idleFor to reach timeouts. The top-level helpers addContactFromChatList, lockScreen,
 * callLog and offMain are shared with the other test classes.
 */
package com.jalrivan.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.jalrivan.app.calls.AudioInputDevices
import com.jalrivan.app.calls.CallController
import com.jalrivan.app.calls.CallForegroundService
import com.jalrivan.app.calls.CallSignaling
import com.jalrivan.app.calls.CallSignalingApi
import com.jalrivan.app.calls.CallState
import com.jalrivan.app.calls.TurnCredentialsClient
import com.jalrivan.app.calls.TurnRelayApi
import com.jalrivan.app.db.CallLogEntity
import com.jalrivan.app.model.CallSignal
import com.jalrivan.app.model.ChatPayload
import com.jalrivan.app.network.RelayEvent
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.EglBase
import org.webrtc.PeerConnection

/** Adds [username] through the chat list's add-contact dialog, which opens the chat with them. */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.addContactFromChatList(username: String) {
    onNodeWithTag("chat_list_fab").performClick()
    onNodeWithTag("fab_new_contact").performClick()
    onNodeWithTag("add_contact_username").performTextInput(username)
    onNodeWithTag("add_contact_find").performClick()
    // The add button only shows once the username lookup has answered, so clicking it earlier
    // would find no node.
    waitForTag("add_contact_add")
    onNodeWithTag("add_contact_add").performClick()
    // Waiting for the chat's call button means the chat has opened, so callers can press call
    // buttons right after this returns.
    waitForTag("chat_call_audio")
}

/** A locked phone, as when a call comes in: the incoming call asks the keyguard to step aside. */
internal fun lockScreen() = shadowOf(Harness.app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)

/** The call-log rows with [peer], newest first (the database outlives a test within one JVM). */
internal fun callLog(container: AppContainer, peer: String): List<CallLogEntity> =
    runBlocking { container.messageDatabase.callLogDao().forPeer(peer) }

/**
 * The callee: onboards with a @username, then answers the calls the way [CallsTest] asks for with the system property
 * peer.mode: "accept" (accept, watch the caller's screen share and camera, until the caller hangs up) or
 * "decline" (decline the first call, let the second ring out). Reports each step and its own call-log rows.
 */
@RunWith(RobolectricTestRunner::class)
class CalleePeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        compose.launchOnboarded("Bob", System.getProperty("peer.username")).use {
            // The payload is Bob's identity public key; the caller uses it as bobPub for call-log
            // lookups and tile tags.
            PeerLink.say("ready", container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            // The next line from the caller is Alice's public key, used at the end to read this
            // side's call-log rows with her.
            val alice = PeerLink.heard()
            // The keyguard is locked before any call arrives, so the incoming call takes the
            // locked-phone path.
            lockScreen()
            val calls = container.callController()
            // The long timeout covers everything the caller does before pressing call.
            compose.waitForTag("call_incoming_screen", 120_000)
            PeerLink.say("ringing", "-")
            if (System.getProperty("peer.mode") == "accept") {
                compose.onNodeWithTag("call_incoming_accept").performClick()
                compose.waitForTag("call_in_screen")
                // The value is sent as text; the accept test expects "true" because Alice started
                // a video call.
                PeerLink.say("connected", calls.remoteVideoActive.value)
                compose.waitForTag("call_in_screen_banner", 60_000)
                PeerLink.say("share_on", "-")
                // Both remote flags must clear: Alice stops her screen share and then turns her
                // camera off before the caller awaits video_off.
                Harness.waitUntil(60_000, "camera off") { !calls.remoteScreenSharing.value && !calls.remoteVideoActive.value }
                PeerLink.say("video_off", "-")
                // Any state other than CONNECTED counts as the caller's hang-up here.
                Harness.waitUntil(60_000, "hang-up") { calls.state.value != CallState.CONNECTED }
                compose.waitForTag("chat_list_fab")
            } else {
                compose.onNodeWithTag("call_incoming_decline").performClick()
                Harness.waitUntil(what = "idle") { calls.state.value == CallState.IDLE }
                PeerLink.say("declined", "-")
                // Alice calls a second time after the decline; this call is left ringing.
                compose.waitForTag("call_incoming_screen", 120_000)
                PeerLink.say("ringing", "-")
                // Nothing is pressed, so the state only leaves RINGING when the caller's ring time
                // runs out.
                Harness.waitUntil(60_000, "caller gave up") { calls.state.value != CallState.RINGING }
                compose.waitForTag("chat_list_fab")
            }
            Harness.waitUntil(what = "idle") { calls.state.value == CallState.IDLE }
            // Rows are newest first and joined by ";", so after the decline run the caller expects
            // "in missed false;in declined false".
            PeerLink.say("log", callLog(container, alice).joinToString(";") { "${it.direction} ${it.outcome} ${it.withVideo}" })
        }
    }
}

/** Runs [block] off the main thread while the main looper keeps moving. */
internal fun <T> offMain(block: suspend () -> T): T {
    // Written by the worker thread and polled from this one; runCatching carries a failure back,
    // and getOrThrow rethrows it on the calling thread.
    var result: Result<T>? = null
    kotlin.concurrent.thread { result = runCatching { runBlocking { block() } } }
    // waitUntil keeps the main looper running, so work that [block] posts to it can finish. It
    // gives up after 90 s.
    Harness.waitUntil(90_000, "background work") { result != null }
    return result!!.getOrThrow()
}

/**
 * A group member in a group call: once its group (id from [CallsTest]) is stored it joins the call it is invited to,
 * reports the caller's tile and media key, and leaves when told.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val c = Harness.useRelay()
        compose.launchOnboarded("Bob", null).use {
            PeerLink.say("ready", c.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            // The line has the form "groupId alicePub".
            val (gid, alice) = PeerLink.heard().split(" ")
            val leave = java.util.concurrent.CountDownLatch(1)
            // A daemon thread blocks on the next line, whatever it says, so the main thread stays
            // free to poll and drive the UI until the latch drops to zero.
            kotlin.concurrent.thread(isDaemon = true) { PeerLink.heard(); leave.countDown() }
            // Each poll runs the store lookup through offMain, so the main looper keeps moving
            // meanwhile.
            Harness.waitUntil(60_000, "group stored") { offMain { c.groupStore.getGroup(gid) } != null }
            PeerLink.say("member", "-")
            compose.waitForTag("group_incoming_screen", 60_000)
            compose.onNodeWithTag("group_incoming_accept").performClick()
            compose.waitForTag("group_call_tile_$alice", 30_000)
            val calls = c.groupCallController()
            // callId is set once the invite has been accepted; the caller's media key must be
            // stored under it before "in" is reported.
            Harness.waitUntil(30_000, "caller's media key") { c.mediaKeyStore.get(calls.callId!!, alice) != null }
            PeerLink.say("in", calls.callId!!)
            Harness.waitUntil(120_000, "told to leave") { leave.count == 0L }
            compose.onNodeWithTag("group_call_hangup").performClick()
            // callId returns to null once the call has been left.
            Harness.waitUntil(what = "left") { calls.callId == null }
            PeerLink.say("left", "-")
        }
    }
}

/** One party of the rule tests: a CallController whose signals reach the other party's onInboundSignal in order. */
private class Party(val pub: String, private val net: MutableMap<String, Party>) {
    /**
     * Runs on Dispatchers.Main, so controller work only advances as the test moves the main looper
     * with tick or idleFor.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * The signals lists and log are written from signaling and the IO consumer but read from the
     * test thread, hence the copy-on-write lists.
     */
    val sent = CopyOnWriteArrayList<CallSignal>()
    val received = CopyOnWriteArrayList<CallSignal>()
    val log = CopyOnWriteArrayList<CallLogEntity>()
    /**
     * Unlimited, so sendPayload never suspends, and signals are handed over one by one in send
     * order.
     */
    private val inbox = Channel<Pair<String, CallSignal>>(Channel.UNLIMITED)
    private val json = Json { ignoreUnknownKeys = true }

    /** The relay answers get_turn_credentials with no TURN server. */
    private val noTurn = object : TurnRelayApi {
        override val events = MutableSharedFlow<RelayEvent>(extraBufferCapacity = 4)
        // Answers each credentials request at once with empty fields and 0. The spare buffer lets
        // tryEmit succeed without suspending while the client collects.
        override suspend fun sendGetTurnCredentials() = events.tryEmit(RelayEvent.TurnCredentialsResultReceived("", "", "", 0))
    }

    val controller = CallController(
        context = Harness.app,
        signaling = CallSignaling(object : CallSignalingApi {
            // Every payload must carry a callSignal; a payload without one fails the !! assertion.
            // A signal for a key with no Party in net is recorded but dropped, and still reports
            // success.
            override suspend fun sendPayload(toPubKey: String, payloadJson: String): Boolean {
                val sig = json.decodeFromString(ChatPayload.serializer(), payloadJson).callSignal!!
                sent += sig
                net[toPubKey]?.inbox?.send(pub to sig)
                return true
            }
        }),
        credentials = TurnCredentialsClient(noTurn),
        scope = scope,
        eglContext = EglBase.create().eglBaseContext,
        logCallEvent = { log += it },
    )

    init {
        // Registered before any call, so the other party can reach it by its pub.
        net[pub] = this
        CoroutineScope(Dispatchers.IO).launch {
            // Signals are handled strictly one after another. Each is appended to received only
            // after onInboundSignal returns, so seeing a signal in received means it has been
            // processed.
            for ((from, sig) in inbox) { controller.onInboundSignal(from, sig); received += sig }
        }
    }

    val state get() = controller.state.value
    /**
     * startCall runs in the party's main-looper scope; the returned Job is not awaited.
     */
    fun call(to: String, video: Boolean = false) = scope.launch { controller.startCall(to, video) }
    /**
     * Closing the inbox ends the consumer loop in init.
     */
    fun close() = inbox.close()
}

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val compose = appComposeRule()

    private val net = HashMap<String, Party>()
    /**
     * Each test registers its parties in net. Closing them afterwards stops their IO consumers so
     * they don't outlive the test.
     */
    @After fun closeParties() = net.values.forEach { it.close() }

    /**
     * Advances the main looper's clock by [ms], running any delayed tasks that fall due, such as
     * ring and ICE timers.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The stand-in's ICE state as the native library would report a network change. */
    private fun iceChange(pc: PeerConnection, s: PeerConnection.IceConnectionState) {
        // The private field is set first, so anything that reads the connection's state from the
        // callback sees the new value.
        PeerConnection::class.java.getDeclaredField("iceConnectionState").apply { isAccessible = true }.set(pc, s)
        val observer = PeerConnection::class.java.getDeclaredField("observer").apply { isAccessible = true }.get(pc)
        (observer as PeerConnection.Observer).onIceConnectionChange(s)
    }

    /**
     * The cast is unchecked, so a wrong [T] only fails where the value is used.
     */
    private fun <T> field(obj: Any, name: String): T =
        @Suppress("UNCHECKED_CAST") (obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T)

    /** Jobs 1-4: a video call from the chat, accepted by the callee; every in-call control; hang-up; call log. */
    @Test
    fun videoCallAcceptedControlsAndHangup() {
        // The time-based suffix gives each run a fresh username on the relay.
        val bob = "bob" + (System.nanoTime() % 100000)
        Peer(CalleePeer::class, "peer.username" to bob, "peer.mode" to "accept").use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val bobPub = peer.await("ready")
                // Tells the callee Alice's public key, which it needs for its call-log lookup.
                peer.tell(container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
                compose.addContactFromChatList(bob)
                compose.onNodeWithTag("chat_call_video").performClick()
                compose.waitForTag("call_outgoing_screen")
                val shadowApp = shadowOf(Harness.app)
                // Starting the call must start CallForegroundService. A fresh instance is built
                // through Robolectric to check that creating it posts a foreground notification.
                Harness.waitUntil(what = "call service") { shadowApp.peekNextStartedService() != null }
                assertEquals(CallForegroundService::class.java.name, shadowApp.nextStartedService.component!!.className)
                val service = Robolectric.buildService(CallForegroundService::class.java).create().get()
                assertNotNull(shadowOf(service).lastForegroundNotification)

                peer.await("ringing")
                // The callee reports its remoteVideoActive as soon as it is connected; the video
                // call must show the caller's video.
                assertEquals("true", peer.await("connected"))
                compose.waitForTag("call_in_screen")
                val calls = container.callController()
                assertEquals(CallState.CONNECTED, calls.state.value)

                compose.onNodeWithTag("call_in_mute").performClick()
                // Mute is read from the controller's private audio track, which must be disabled.
                assertFalse(field<org.webrtc.AudioTrack>(calls, "localAudioTrack").enabled())
                compose.onNodeWithTag("call_in_speaker").performClick()
                assertTrue((Harness.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn)
                val camera = field<Any>(calls, "cameraCapturer")
                val before = field<String>(camera, "device")
                compose.onNodeWithTag("call_in_camera_flip").performClick()
                // Flipping the camera changes the capturer's private device name.
                assertTrue(before != field<String>(camera, "device"))

                // Screen share: the system consent dialog answers OK.
                compose.onNodeWithTag("call_in_screen_toggle").performClick()
                // Starting a screen share asks for an activity result. The pending request is
                // answered with RESULT_OK in place of the system consent dialog.
                scenario.onActivity { act ->
                    val sa = shadowOf(act)
                    val asked = sa.nextStartedActivityForResult
                    sa.receiveResult(asked.intent, Activity.RESULT_OK, Intent())
                }
                // Sharing starts only after the result; the callee's share_on follows once it sees
                // the share.
                Harness.waitUntil(what = "sharing") { calls.screenSharing.value }
                peer.await("share_on")
                compose.onNodeWithTag("call_in_screen_toggle").performClick()
                Harness.waitUntil(what = "share stopped") { !calls.screenSharing.value }
                compose.onNodeWithTag("call_in_video_toggle").performClick()
                Harness.waitUntil(what = "camera off") { !calls.videoEnabled.value }
                peer.await("video_off")

                compose.onNodeWithTag("call_in_hangup").performClick()
                compose.waitForTag("chat_list_fab")
                // Hanging up stops the call service started at the beginning of the call.
                assertEquals(CallForegroundService::class.java.name, shadowApp.nextStoppedService.component!!.className)
                // Each side logs from its own view: the callee writes "in", this side "out", both
                // answered with video.
                assertEquals("in answered true", peer.await("log"))
                val row = callLog(container, bobPub).single()
                assertEquals(listOf("out", "answered", true), listOf(row.direction, row.outcome, row.withVideo))
                // An answered call carries a duration.
                assertNotNull(row.durationMs)

                compose.onNodeWithTag("chat_list_calls").performClick()
                // The calls tab shows the row with its outcome text.
                compose.waitForText(str(R.string.call_outcome_answered))
                peer.finish()
            }
        }
    }

    /** Jobs 1, 2, 4: the callee declines (both sides end), then a call rings out unanswered; the log row opens the chat. */
    @Test
    fun declinedAndUnansweredCalls() {
        val bob = "bob" + (System.nanoTime() % 100000)
        Peer(CalleePeer::class, "peer.username" to bob, "peer.mode" to "decline").use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use {
                val bobPub = peer.await("ready")
                peer.tell(container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
                compose.addContactFromChatList(bob)
                val calls = container.callController()
                compose.onNodeWithTag("chat_call_audio").performClick()
                compose.waitForTag("call_outgoing_screen")
                peer.await("ringing")
                // After the decline the callee is idle, and this side must have left the call
                // screen.
                peer.await("declined")
                compose.waitForTag("chat_list_fab")
                Harness.waitUntil(what = "idle") { calls.state.value == CallState.IDLE }
                // A call the callee declines is logged by the caller as declined.
                assertEquals("declined", callLog(container, bobPub).single().outcome)

                // The call log row opens the chat, from where the second call starts.
                compose.onNodeWithTag("chat_list_calls").performClick()
                compose.waitForText(str(R.string.call_outcome_declined))
                compose.onNodeWithText("@$bob").performClick()
                compose.waitForTag("chat_call_audio")
                compose.onNodeWithTag("chat_call_audio").performClick()
                compose.waitForTag("call_outgoing_screen")
                peer.await("ringing")
                // Moves the clock 30 s on, past the ring time, so the caller gives up.
                idleFor(30_000)
                Harness.waitUntil(what = "missed") { calls.state.value == CallState.MISSED_OUT }
                compose.waitForTag("chat_list_fab")
                // The callee logs the unanswered call as missed, newest first.
                assertEquals("in missed false;in declined false", peer.await("log"))
                // The caller logs its unanswered call as canceled; newest first, it comes before
                // the earlier declined row.
                assertEquals(listOf("canceled", "declined"), callLog(container, bobPub).map { it.outcome })
                peer.finish()
            }
        }
    }

    /** Job 5: a group call from the group chat; a member joins through the invite, keys are exchanged, the member leaves and the call ends. */
    @Test
    fun groupCallJoinAndLeave() {
        Peer(GroupCallPeer::class).use { peer ->
            val c = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use {
                val me = c.keyStore.loadIdentity()!!
                val bobPub = peer.await("ready")
                // The group is created off the main thread with Bob as a member; its id goes to
                // the peer with Alice's key.
                val gid = offMain { c.newGroupOrchestrator(c.coreRelay(me)).create("Call", listOf(bobPub to com.jalrivan.app.groups.GroupRole.MEMBER)) }
                peer.tell("$gid ${me.identityKey.encodedPublicKey()}")
                // Starting the call is only safe once Bob has stored the group, or he could not
                // match the invite.
                peer.await("member")
                compose.onNodeWithTag("chat_list_menu").performClick()
                compose.waitForTag("menu_groups")
                compose.onNodeWithTag("menu_groups").performClick()
                compose.waitForTag("group_row_$gid")
                compose.onNodeWithTag("group_row_$gid").performClick()
                compose.waitForTag("group_call_start")
                compose.onNodeWithTag("group_call_start").performClick()
                compose.waitForTag("group_call_screen")
                val calls = c.groupCallController()
                val callId = peer.await("in")
                // Both sides must name the same call.
                assertEquals(calls.callId, callId)
                compose.waitForTag("group_call_tile_$bobPub")
                // The key exchange must have delivered Bob's media key to this side as well.
                Harness.waitUntil(what = "member's media key") { c.mediaKeyStore.get(callId, bobPub) != null }
                peer.tell("leave")
                peer.await("left")
                // The last other participant gone, the call ends by itself and the screen closes.
                Harness.waitUntil(what = "call over") { calls.callId == null }
                compose.waitForTag("group_call_start")
                // When the call ends, the media key stored for the departed member is gone.
                assertNull(c.mediaKeyStore.get(callId, bobPub))
                peer.finish()
            }
        }
    }

    /** Busy while ringing, a decline, and the log rows each side writes. */
    @Test
    fun busyAndDeclineEndTheCaller() {
        val a = Party("a", net); val b = Party("b", net); val c = Party("c", net)
        a.call("b")
        Harness.waitUntil(what = "b rings") { b.state == CallState.RINGING }
        // c calls b while b is still ringing for a.
        c.call("b")
        Harness.waitUntil(what = "c told busy") { c.state == CallState.MISSED_OUT }
        // b answers c with a single busy signal and sends nothing else, so a's ringing call is
        // untouched.
        assertEquals("busy", b.sent.single().kind)
        assertEquals(CallState.RINGING, b.state)
        // The caller turned away as busy ends MISSED_OUT and logs its call as canceled.
        assertEquals(listOf("out", "canceled"), c.log.single().let { listOf(it.direction, it.outcome) })

        b.scope.launch { b.controller.declineCall(b.controller.currentCallId!!) }
        Harness.waitUntil(what = "a ends") { a.state == CallState.MISSED_OUT }
        // The decliner passes through ENDED before IDLE, while the caller shows MISSED_OUT.
        assertEquals(CallState.ENDED, b.state)
        assertEquals(listOf("out", "declined"), a.log.single().let { listOf(it.direction, it.outcome) })
        assertEquals(listOf("in", "declined"), b.log.single().let { listOf(it.direction, it.outcome) })
        Harness.waitUntil(what = "back to idle") { a.state == CallState.IDLE && b.state == CallState.IDLE }
    }

    /** No answer within the ring time: the caller ends as missed and tells the callee, who logs a missed call. */
    @Test
    fun unansweredCallTimesOut() {
        val a = Party("a", net); val b = Party("b", net)
        a.call("b")
        Harness.waitUntil(what = "b rings") { b.state == CallState.RINGING }
        // Ring time worked through: at 29 s the caller is still CALLING, and 1 s more makes it
        // give up, so the timeout lies between 29 and 30 s.
        idleFor(29_000)
        assertEquals(CallState.CALLING, a.state)
        idleFor(1_000)
        Harness.waitUntil(what = "a gives up") { a.state == CallState.MISSED_OUT }
        Harness.waitUntil(what = "b stops ringing") { b.state != CallState.RINGING }
        // Giving up sends an end signal, which stops the callee ringing and has it log a missed
        // call.
        assertEquals("end", a.sent.last().kind)
        assertEquals(listOf("out", "canceled"), a.log.single().let { listOf(it.direction, it.outcome) })
        assertEquals(listOf("in", "missed"), b.log.single().let { listOf(it.direction, it.outcome) })
        // An unanswered call has no duration.
        assertNull(a.log.single().durationMs)
    }

    /**
     * Candidates that come before the remote description are held and applied after it; a call connects; a short ICE
     * drop is ridden out, a lasting one ends the call (logged answered, with its duration).
     */
    @Test
    fun candidatesBufferedAndIceLoss() {
        val a = Party("a", net); val b = Party("b", net)
        a.call("b", video = true)
        // b gets a's candidate while still ringing, before any remote description is set, and has
        // no peer connection yet.
        Harness.waitUntil(what = "candidate reached b") { b.received.any { it.kind == "candidate" } }
        assertEquals(CallState.RINGING, b.state)
        assertNull(b.controller.pc)
        val cand = a.sent.first { it.kind == "candidate" }.candidate
        // This is the controller's live list, so the same reference is checked again after
        // connecting.
        val pending = field<List<org.webrtc.IceCandidate>>(b.controller, "pendingCandidates")
        assertEquals(listOf(cand), pending.map { it.sdp })

        b.scope.launch { b.controller.acceptCall(b.controller.currentCallId!!) }
        Harness.waitUntil(what = "connected") { a.state == CallState.CONNECTED && b.state == CallState.CONNECTED }
        val pc = b.controller.pc!!
        // Accepting applies the held candidates and empties the list in place.
        assertTrue(pending.isEmpty())
        assertTrue(b.controller.remoteVideoActive.value)

        // DISCONNECTED for 3 s and then CONNECTED again, with 5 s more elapsed: the call stays up,
        // so a drop that recovers within 3 s is ridden out.
        iceChange(pc, PeerConnection.IceConnectionState.DISCONNECTED)
        idleFor(3_000)
        iceChange(pc, PeerConnection.IceConnectionState.CONNECTED)
        idleFor(5_000)
        Harness.tick()
        assertEquals(CallState.CONNECTED, b.state)

        // FAILED ends the call within the 7 s that follow, and b logs it as answered with video
        // and a duration.
        iceChange(pc, PeerConnection.IceConnectionState.FAILED)
        idleFor(7_000)
        Harness.waitUntil(what = "ended by ICE loss") { b.state == CallState.ENDED }
        val row = b.log.single()
        assertEquals(listOf("in", "answered", true), listOf(row.direction, row.outcome, row.withVideo))
        assertNotNull(row.durationMs)
        // a is only told through its own hang-up here; it also logs the call as answered.
        a.scope.launch { a.controller.hangup() }
        Harness.waitUntil(what = "a ended") { a.log.isNotEmpty() }
        assertEquals("answered", a.log.single().outcome)
    }

    /** Job 6: a headset microphone chosen in settings is the call's communication device until the call ends. */
    @Test
    fun preferredAudioInputAppliedInCall() {
        // The host has a wired headset: an input device, and (like every communication device) an output.
        fun headset(am: AudioManager) = shadowOf(am).run {
            // A fresh device object for each list; the one headset is both the input and the
            // communication device.
            val dev = { AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build() }
            setInputDevices(listOf(dev())); setAvailableCommunicationDevices(listOf(dev()))
        }
        val audio = Harness.app.getSystemService(AudioManager::class.java)!!
        headset(audio)
        Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { headset(it.getSystemService(AudioManager::class.java)!!) }
            Harness.runStartedServices()
            compose.onboard("Alice", null)
            compose.onNodeWithTag("chat_list_settings").performClick()
            compose.waitForTag("settings_audio_input")
            compose.onNodeWithTag("settings_audio_input").performScrollTo().performClick()
            // In this environment the headset's entry in the dialog is labelled with Build.MODEL.
            compose.onNode(hasText(android.os.Build.MODEL) and hasAnyAncestor(isDialog())).performClick()
        }
        // The choice is saved as a device type in the "phase4" preferences, the same file as the
        // theme and language.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioInputDevices.getPreferredType(Harness.app.getSharedPreferences("phase4", Context.MODE_PRIVATE)))

        val a = Party("a", net); val b = Party("b", net)
        a.call("b")
        Harness.waitUntil(what = "b rings") { b.state == CallState.RINGING }
        // By the time b rings, the app's AudioManager has the preferred headset as its
        // communication device.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, audio.communicationDevice?.type)
        a.scope.launch { a.controller.hangup() }
        // Hanging up clears the communication device again.
        Harness.waitUntil(what = "device released") { audio.communicationDevice == null }
    }
}
