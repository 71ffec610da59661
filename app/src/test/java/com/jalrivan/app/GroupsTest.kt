package com.jalrivan.app

import android.app.Notification
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.jalrivan.app.db.GroupEntity
import com.jalrivan.app.db.GroupMessageEntity
import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.groups.GroupIdentity
import com.jalrivan.app.groups.GroupInviteCodec
import com.jalrivan.app.groups.GroupOpException
import com.jalrivan.app.groups.GroupOrchestrator
import com.jalrivan.app.groups.GroupRelay
import com.jalrivan.app.groups.GroupRelayEvent
import com.jalrivan.app.groups.GroupRole
import com.jalrivan.app.groups.GroupState
import com.jalrivan.app.groups.GroupStateCodec
import com.jalrivan.app.groups.GroupStore
import com.jalrivan.app.groups.SenderKeyManager
import com.jalrivan.app.groups.SkdmDistributor
import com.jalrivan.app.media.E2EAttachment
import com.jalrivan.app.model.Contact
import com.jalrivan.app.ui.buildInviteLink
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The compose rule with its default effect context: under appComposeRule (effects on Dispatchers.Main) a
 * `withContext(Dispatchers.Main)` inside a composition's coroutine runs off the main thread, which the group
 * screens do after their IO work (create → popBackStack, remove → popBackStack, invite → toast).
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
private fun groupsComposeRule() = androidx.compose.ui.test.junit4.createEmptyComposeRule()

/** Runs [block] off the main thread while the main looper keeps moving (the app's Main work still runs). */
private fun <T> bg(timeoutMs: Long = 90_000, block: suspend () -> T): T {
    val result = java.util.concurrent.atomic.AtomicReference<Result<T>?>()
    thread { result.set(runCatching { runBlocking { block() } }) }
    Harness.waitUntil(timeoutMs, "background work") { result.get() != null }
    return result.get()!!.getOrThrow()
}

private fun AppContainer.myPub() = keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
private fun AppContainer.orchestrator() = newGroupOrchestrator(coreRelay(keyStore.loadIdentity()!!))
private fun AppContainer.group(gid: String): GroupEntity? = bg { groupStore.getGroup(gid) }
private fun AppContainer.memberRoles(gid: String) = bg { groupStore.listMembers(gid) }.associate { it.pubKey to it.role }
private fun AppContainer.messages(gid: String) = bg { groupStore.observeMessages(gid).first() }

/** The group's signed state as the relay holds it now (or its tombstone / error). */
private fun AppContainer.relayState(gid: String): GroupRelayEvent = bg {
    withTimeout(15_000) {
        groupRelayEventsForInvite().onSubscription { coreRelay(keyStore.loadIdentity()!!).sendGroupStateFetch(gid) }
            .first { it is GroupRelayEvent.Snapshot && it.groupId == gid || it is GroupRelayEvent.Deleted && it.groupId == gid ||
                it is GroupRelayEvent.Error && it.groupId == gid }
    }
}

private fun ComposeTestRule.openGroups() {
    waitForTag("chat_list_menu")
    onNodeWithTag("chat_list_menu").performClick()
    waitForTag("menu_groups")
    onNodeWithTag("menu_groups").performClick()
    waitForTag("group_create_fab")
}

private fun ComposeTestRule.openGroupChat(gid: String) {
    openGroups()
    waitForTag("group_row_$gid")
    onNodeWithTag("group_row_$gid").performClick()
    waitForTag("group_topbar")
}

private fun ComposeTestRule.openMembers(gid: String) {
    openGroupChat(gid)
    onNodeWithTag("group_topbar").performClick()
    waitForTag("group_members_screen")
}

private fun ComposeTestRule.tap(tag: String) {
    waitForTag(tag)
    onNodeWithTag(tag, useUnmergedTree = true).performClick()
}

private fun ComposeTestRule.backToChatList(scenario: ActivityScenario<MainActivity>) {
    repeat(6) {
        if (onAllNodes(hasTestTag("chat_list_fab")).fetchSemanticsNodes().isNotEmpty()) return
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        Harness.tick()
    }
    waitForTag("chat_list_fab")
}

/** An Ed25519 key like an app identity's (b64url, 32 bytes), for the rule tests. */
private class TestIdentity(override val deviceId: String = "dev1") : GroupIdentity {
    private val priv = Ed25519PrivateKeyParameters(SecureRandom())
    override val pubKeyB64: String = Base64.getUrlEncoder().withoutPadding().encodeToString(priv.generatePublicKey().encoded)
    override fun sign(payload: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, priv); update(payload, 0, payload.size); generateSignature() }
}

/** A relay for the rule tests: answers publishes and fetches as scripted, records pairwise sends. */
private class ScriptedRelay : GroupRelay {
    val events = MutableSharedFlow<GroupRelayEvent>(extraBufferCapacity = 16)
    var onPublish: (String, String, String) -> GroupRelayEvent = { gid, _, _ -> GroupRelayEvent.PublishAck(gid, 0) }
    var onFetch: (String) -> GroupRelayEvent = { gid -> GroupRelayEvent.Error(gid, "not_found") }
    val published = mutableListOf<String>()
    val sent = mutableListOf<Pair<String, String>>()
    override suspend fun sendGroupStatePublish(groupId: String, snapshotJson: String, sigB64: String): Boolean {
        published += snapshotJson
        events.emit(onPublish(groupId, snapshotJson, sigB64)); return true
    }
    override suspend fun sendGroupStateFetch(groupId: String): Boolean { events.emit(onFetch(groupId)); return true }
    override suspend fun sendToPeerDevices(peerPubKey: String, plaintext: ByteArray): Boolean {
        sent += peerPubKey to String(plaintext); return true
    }
    override suspend fun sendGroupDelete(id: String, deletedAtMs: Long, sigB64: String): Boolean = true
    override fun events(): SharedFlow<GroupRelayEvent> = events
}

private fun newStore(): GroupStore {
    val db = Room.inMemoryDatabaseBuilder(Harness.app, MessageDatabase::class.java).build()
    return GroupStore(db.groupDao(), db.groupMemberDao(), db.groupSenderKeyDao(), db.groupMessageDao())
}

private fun snapshot(state: GroupState, signer: GroupIdentity) =
    GroupRelayEvent.Snapshot(state.groupId, GroupStateCodec.canonicalJson(state), GroupStateCodec.sign(state) { signer.sign(it) })

/**
 * A group member in its own JVM: onboards, reports "ready <pubkey> <deviceId> <signal key>", then runs the parent's
 * commands one by one (the main looper keeps running meanwhile) and reports each result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GroupMemberPeer {
    @get:Rule val compose = if (System.getProperty("peer.rule") == "default") groupsComposeRule() else appComposeRule()

    @Test
    fun run() {
        val c = Harness.useRelay()
        compose.launchOnboarded(System.getProperty("peer.name"), null).use { scenario ->
            PeerLink.say("ready", c.myPub() + " " + c.keyStore.deviceId() + " " + c.keyStore.loadIdentity()!!.signalIdentity.encodedIdentityPub)
            val inbox = LinkedBlockingQueue<String>()
            thread(isDaemon = true) { while (true) inbox.put(runCatching { PeerLink.heard() }.getOrNull() ?: "done") }
            while (true) {
                var line = ""
                Harness.waitUntil(600_000, "a command") { inbox.poll()?.also { line = it } != null }
                val args = line.split(" ", limit = 3)
                val gid = args.getOrElse(1) { "" }
                when (args[0]) {
                    "done" -> return
                    // The group is stored once its first message (the admin's sender key) arrives.
                    "group" -> {
                        Harness.waitUntil(60_000, "group stored") { c.group(gid) != null }
                        val g = c.group(gid)!!
                        PeerLink.say("group", "${g.myRole} ${g.name}")
                    }
                    // args: gid senderPub senderDevice — is the sender's first key on file?
                    "key" -> {
                        val (pub, dev) = args[2].split(" ")
                        PeerLink.say("key", bg { c.groupStore.getSenderKey(gid, pub, dev, 0) } != null)
                    }
                    // Waits for a message whose text or attachment name is args[2].
                    "msg" -> {
                        Harness.waitUntil(60_000, "message ${args[2]}") {
                            c.messages(gid).any { it.plaintext == args[2] || it.attachmentJson?.contains(args[2]) == true }
                        }
                        val m = c.messages(gid).first { it.plaintext == args[2] || it.attachmentJson?.contains(args[2]) == true }
                        PeerLink.say("msg", m.senderPubKey)
                    }
                    "send" -> {
                        compose.openGroupChat(gid)
                        compose.onNodeWithTag("group_send_input").performTextInput(args[2])
                        compose.tap("group_send_button")
                        Harness.waitUntil(60_000, "own message stored") { c.messages(gid).any { it.plaintext == args[2] } }
                        compose.backToChatList(scenario)
                        PeerLink.say("sent", "ok")
                    }
                    // The group's notification as it stands (one per group, a new message replaces it): "title/text".
                    "notice" -> {
                        repeat(10) { Harness.tick() }
                        val n = notifications().lastOrNull { it.contentIntent?.let { t -> shadowOf(t).savedIntent.data }.toString() == "mesh://groupchat/$gid" }
                        PeerLink.say("notice", n?.extras?.let { "${it.getCharSequence(Notification.EXTRA_TITLE)}/${it.getCharSequence(Notification.EXTRA_TEXT)}" } ?: "none")
                    }
                    "mute" -> {
                        compose.openMembers(gid)
                        compose.tap("group_mute_switch")
                        Harness.waitUntil(what = "group muted") { c.muteStore.isGroupMuted(gid) }
                        compose.backToChatList(scenario)
                        PeerLink.say("muted", "ok")
                    }
                    // Leaves through the group chat's menu, back to a groups list without it; or (args[2] "members")
                    // through the members screen, back to the chat list. Reports whether the group stays gone.
                    "leave" -> {
                        val viaMembers = args.getOrNull(2) == "members"
                        if (viaMembers) compose.openMembers(gid) else compose.openGroupChat(gid)
                        if (!viaMembers) compose.tap("group_overflow_menu")
                        compose.tap(if (viaMembers) "group_leave_button" else "group_leave_menu_item")
                        compose.tap("group_leave_confirm")
                        compose.waitForTag(if (viaMembers) "chat_list_fab" else "group_create_fab")
                        Harness.waitUntil(30_000, "group left") { c.group(gid) == null && compose.onAllNodes(hasTestTag("group_row_$gid")).fetchSemanticsNodes().isEmpty() }
                        repeat(40) { Harness.tick() }
                        compose.backToChatList(scenario)
                        PeerLink.say("left", c.group(gid) == null)
                    }
                    // Opens a mesh://group/ link as Android hands it to the running activity; reports the role
                    // and the toast, or "chat" when the app went straight to the group chat (joined).
                    "join" -> {
                        ShadowToast.reset()
                        scenario.onActivity {
                            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(args[2])))
                        }
                        val inChat = { compose.onAllNodes(hasTestTag("group_topbar")).fetchSemanticsNodes().isNotEmpty() }
                        Harness.waitUntil(60_000, "join outcome") { ShadowToast.getLatestToast() != null || inChat() }
                        val shown = if (inChat()) "chat" else ShadowToast.getTextOfLatestToast()
                        compose.backToChatList(scenario)
                        PeerLink.say("joined", "${c.group(gid)?.myRole} $shown")
                    }
                    // A group its creator deleted: the chat shows the banner and offers a local remove.
                    "remove" -> {
                        compose.openGroupChat(gid)
                        compose.waitForTag("group_deleted_banner")
                        compose.tap("group_overflow_menu")
                        compose.tap("group_remove_menu_item")
                        compose.tap("group_remove_confirm")
                        Harness.waitUntil(30_000, "group removed") { c.group(gid) == null }
                        compose.backToChatList(scenario)
                        PeerLink.say("removed", "ok")
                    }
                }
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GroupsTest {
    @get:Rule val compose = appComposeRule()

    private fun uniq() = System.nanoTime() % 100000

    /**
     * Invite link: generated and shared on the members screen; a join by link is a request the admin
     * declines or approves; open join admits at once; the admin leaves; the creator deletes the group.
     */
    @Test
    fun inviteJoinLeaveAndDelete() {
        Peer(GroupMemberPeer::class, "peer.name" to "Bob${uniq()}", "peer.rule" to "default").use { bobPeer ->
            val c = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val bob = bobPeer.await("ready", 180_000).split(" ")[0]
                val gid = bg { c.orchestrator().create("Closed", emptyList()) }
                val openGid = bg { c.orchestrator().create("Open", emptyList()).also { c.orchestrator().setOpenJoin(it, true) } }

                // Generate and share the invite link.
                compose.openMembers(gid)
                compose.waitForTag("group_invite_link_text")
                compose.tap("group_invite_share_button")
                val chooser = generateSequence { org.robolectric.Shadows.shadowOf(Harness.app).nextStartedActivity }
                    .first { it.action == Intent.ACTION_CHOOSER }
                val link = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
                assertTrue(link.startsWith("mesh://group/$gid?"))
                assertEquals(gid, GroupInviteCodec.parse(link)!!.groupId)

                // Join by link → request → declined.
                bobPeer.tell("join $gid $link")
                assertTrue(bobPeer.await("joined").startsWith("null Join request sent"))
                compose.tap("group_pending_decline_${bob.take(12)}")
                compose.tap("group_pending_decline_confirm")
                Harness.waitUntil(what = "request dropped") { c.pendingJoinRequests.value.isEmpty() }
                assertFalse(bob in c.memberRoles(gid))

                // Again → approved: Bob becomes a member and gets the group.
                bobPeer.tell("join $gid $link")
                bobPeer.await("joined")
                compose.tap("group_pending_approve_${bob.take(12)}")
                compose.tap("group_pending_approve_confirm")
                Harness.waitUntil(30_000, "Bob added") { c.memberRoles(gid)[bob] == "MEMBER" }
                Harness.waitUntil(30_000, "request done") { c.pendingJoinRequests.value.isEmpty() }
                bobPeer.tell("group $gid"); assertEquals("MEMBER Closed", bobPeer.await("group"))

                // Open join admits at once.
                val openLink = buildInviteLink(openGid, c.myPub(), c.keyStore.loadIdentity()!!)!!
                bobPeer.tell("join $openGid $openLink")
                assertEquals("MEMBER chat", bobPeer.await("joined", 60_000))
                assertEquals("MEMBER", c.memberRoles(openGid)[bob])

                // Alice leaves the open group: as its admin she takes herself out of the signed state first.
                compose.backToChatList(scenario)
                compose.openMembers(openGid)
                compose.tap("group_leave_button")
                compose.tap("group_leave_confirm")
                Harness.waitUntil(30_000, "group left") { c.group(openGid) == null }
                val afterLeave = GroupStateCodec.parse((c.relayState(openGid) as GroupRelayEvent.Snapshot).snapshotJson)
                assertEquals(listOf(bob), afterLeave.members.map { it.pubKey })

                // Alice deletes the closed group as its creator.
                compose.backToChatList(scenario)
                compose.openMembers(gid)
                compose.tap("group_delete_button")
                compose.tap("group_delete_confirm")
                Harness.waitUntil(30_000, "group deleted") { c.group(gid) == null }
                assertTrue(c.relayState(gid) is GroupRelayEvent.Deleted)

                bobPeer.tell("done")
                bobPeer.finish()
            }
        }
    }

    /** Members screen: promote, demote (revoke another admin), ban, open join, mute, revoke own admin. */
    @Test
    fun membersScreenActions() {
        val c = Harness.useRelay()
        compose.launchOnboarded("Alice", null).use {
            // Bob and Carol are keys with no devices: the sender-key sends to them find none.
            val bob = TestIdentity().pubKeyB64
            val gid = bg(120_000) { c.orchestrator().create("Crew", listOf(bob to GroupRole.MEMBER)) }
            val alice = c.myPub()
            fun relayState() = GroupStateCodec.parse((c.relayState(gid) as GroupRelayEvent.Snapshot).snapshotJson)
            fun relayRole(pub: String) = relayState().members.firstOrNull { it.pubKey == pub }?.role
            compose.openMembers(gid)

            compose.tap("group_member_menu_${bob.take(12)}")
            compose.waitForText("Promote to admin"); compose.onNodeWithText("Promote to admin").performClick()
            Harness.waitUntil(30_000, "promoted") { c.memberRoles(gid)[bob] == "ADMIN" }
            assertEquals("ADMIN", relayRole(bob))

            compose.tap("group_member_menu_${bob.take(12)}")
            compose.waitForText("Revoke admin"); compose.onNodeWithText("Revoke admin").performClick()
            Harness.waitUntil(30_000, "demoted") { c.memberRoles(gid)[bob] == "MEMBER" }
            assertEquals("MEMBER", relayRole(bob))

            compose.tap("group_open_join_switch")
            Harness.waitUntil(30_000, "open join") { GroupStateCodec.parse(c.group(gid)!!.stateJson).openJoin }
            assertTrue(relayState().openJoin)

            compose.tap("group_mute_switch")
            assertTrue(c.muteStore.isGroupMuted(gid))

            compose.tap("group_member_menu_${bob.take(12)}")
            compose.waitForText("Ban from group"); compose.onNodeWithText("Ban from group").performClick()
            Harness.waitUntil(30_000, "banned") { bob !in c.memberRoles(gid) }
            assertNull(relayRole(bob))

            compose.tap("group_member_revoke_self")
            Harness.waitUntil(30_000, "own admin revoked") { c.memberRoles(gid)[alice] == "MEMBER" }
            assertEquals("MEMBER", relayRole(alice))
        }
    }

    /** Signed state: only a verifying signature by an admin of the known state is taken; stale publishes retry once. */
    @Test
    fun groupStateSignatureAndVersionChecks() {
        val store = Harness.app.container.groupStore
        val alice = TestIdentity(); val bob = TestIdentity(); val mallory = TestIdentity()
        val relay = ScriptedRelay()
        val orch = GroupOrchestrator(store, SenderKeyManager(store), SkdmDistributor({ _, _ -> true }), relay, alice, publishTimeoutMs = 2_000)
        val gid = bg { orch.create("Rules", listOf(bob.pubKeyB64 to GroupRole.MEMBER)) }
        val s0 = GroupStateCodec.parse(bg { store.getGroup(gid) }!!.stateJson)
        fun refreshFails(evt: GroupRelayEvent) {
            relay.onFetch = { evt }
            val e = runCatching { bg { orch.refreshFromRelay(gid) } }.exceptionOrNull()
            assertEquals("bad_state_sig", (e as GroupOpException).message)
            assertEquals(0L, bg { store.getGroup(gid) }!!.stateVersion)
        }
        // A member (not an admin) signing a state that makes them admin.
        refreshFails(snapshot(s0.copy(version = 1, signedByAdminPubKey = bob.pubKeyB64,
            members = s0.members.map { if (it.pubKey == bob.pubKeyB64) it.copy(role = "ADMIN") else it }), bob))
        // A state naming the admin as signer but signed by someone else.
        val forged = snapshot(s0.copy(version = 1, name = "Evil"), mallory)
        refreshFails(GroupRelayEvent.Snapshot(gid, forged.snapshotJson, forged.sigB64))
        // An outsider's state claiming another creator, self-signed as its admin.
        refreshFails(snapshot(s0.copy(version = 1, createdByPubKey = mallory.pubKeyB64, signedByAdminPubKey = mallory.pubKeyB64,
            members = s0.members + s0.members[0].copy(pubKey = mallory.pubKeyB64, role = "ADMIN")), mallory))
        // The admin's next version is taken.
        relay.onFetch = { snapshot(s0.copy(version = 1, name = "Rules 2"), alice) }
        bg { orch.refreshFromRelay(gid) }
        assertEquals(1L, bg { store.getGroup(gid) }!!.stateVersion)
        // An older state, even validly signed, does not replace it.
        relay.onFetch = { snapshot(s0, alice) }
        bg { orch.refreshFromRelay(gid) }
        assertEquals(1L, bg { store.getGroup(gid) }!!.stateVersion)

        // stale_version: refresh (the relay holds version 5) and publish again on top of it.
        relay.onFetch = { snapshot(s0.copy(version = 5), alice) }
        var stale = 1
        relay.onPublish = { g, _, _ -> if (stale-- > 0) GroupRelayEvent.Error(g, "stale_version") else GroupRelayEvent.PublishAck(g, 6) }
        bg { orch.setOpenJoin(gid, true) }
        assertEquals(6L, bg { store.getGroup(gid) }!!.stateVersion)
        assertEquals(6L, GroupStateCodec.parse(relay.published.last()).version)
        // A second stale_version in a row is the caller's.
        relay.onFetch = { snapshot(s0.copy(version = 6, openJoin = true), alice) }
        stale = 2
        val e = runCatching { bg { orch.setOpenJoin(gid, false) } }.exceptionOrNull()
        assertEquals("stale_version", (e as GroupOpException).message)
        assertEquals(6L, bg { store.getGroup(gid) }!!.stateVersion)
    }

    /** Roles: read-only members cannot send; only an admin's invite makes a valid join request. */
    @Test
    fun rolePermissions() {
        val store = Harness.app.container.groupStore
        val admin = TestIdentity(); val carol = TestIdentity(); val member = TestIdentity()
        val relay = ScriptedRelay()
        val adminOrch = GroupOrchestrator(store, SenderKeyManager(store), SkdmDistributor({ _, _ -> true }), relay, admin)
        val gid = bg { adminOrch.create("Roles", listOf(carol.pubKeyB64 to GroupRole.READ_ONLY, member.pubKeyB64 to GroupRole.MEMBER)) }
        val g = bg { store.getGroup(gid) }!!

        // Carol's device knows the group with her READ_ONLY role.
        val carolStore = newStore()
        bg { carolStore.upsertGroup(g.copy(myRole = "READ_ONLY")) }
        val carolRelay = ScriptedRelay()
        val carolOrch = GroupOrchestrator(carolStore, SenderKeyManager(carolStore), SkdmDistributor({ _, _ -> true }), carolRelay, carol)
        val e = runCatching { bg { carolOrch.sendText(gid, "hi") } }.exceptionOrNull()
        assertEquals("read-only", e?.message)
        assertTrue(carolRelay.sent.isEmpty())
        assertTrue(bg { carolStore.observeMessages(gid).first() }.isEmpty())

        // Join requests: checked against the group's admins.
        val state = GroupStateCodec.parse(g.stateJson)
        val isAdmin = { k: String -> state.members.any { it.pubKey == k && it.role == "ADMIN" } }
        fun request(inviter: GroupIdentity, expMs: Long) = GroupInviteCodec.parseJoinRequest(GroupInviteCodec.buildJoinRequestBody(
            GroupInviteCodec.parse(GroupInviteCodec.build(gid, inviter.pubKeyB64, GroupRole.MEMBER, expMs) { inviter.sign(it) })!!))!!
        val later = System.currentTimeMillis() + 60_000
        assertEquals(GroupInviteCodec.JoinVerdict.VALID, GroupInviteCodec.verifyJoinRequest(request(admin, later), isGroupAdmin = isAdmin))
        assertEquals(GroupInviteCodec.JoinVerdict.FORGED, GroupInviteCodec.verifyJoinRequest(request(member, later), isGroupAdmin = isAdmin))
        assertEquals(GroupInviteCodec.JoinVerdict.EXPIRED,
            GroupInviteCodec.verifyJoinRequest(request(admin, System.currentTimeMillis() - 1), isGroupAdmin = isAdmin))
        assertEquals(GroupInviteCodec.JoinVerdict.UNVERIFIABLE,
            GroupInviteCodec.verifyJoinRequest(GroupInviteCodec.parseJoinRequest("$gid:abc")!!, isGroupAdmin = isAdmin))
    }

    /** The groups list: the group with the latest message comes first, else the newest created. */
    @Test
    fun groupsListedByLatestActivity() {
        val store = newStore()
        fun group(id: String, createdAtMs: Long) = GroupEntity(id, id, createdAtMs, "k", "{}", "", 0, "MEMBER")
        bg {
            store.upsertGroup(group("old", 1_000)); store.upsertGroup(group("new", 2_000))
            assertEquals(listOf("new", "old"), store.observeGroups().first().map { it.groupId })
            store.appendMessage(GroupMessageEntity("m1", "old", "k", "hi", null, 3_000))
            assertEquals(listOf("old", "new"), store.observeGroups().first().map { it.groupId })
        }
    }

    /** Sender keys: the chain decrypts out of order once each; a replay, another sender's or an unknown key fails. */
    @Test
    fun senderKeyRatchetRejectsStaleOrForeignKeys() {
        val aliceStore = newStore(); val bobStore = newStore()
        val aliceKeys = SenderKeyManager(aliceStore); val bobKeys = SenderKeyManager(bobStore)
        val alice = TestIdentity("a1"); val mallory = TestIdentity("m1")
        val gid = "g-${uniq()}"
        bg {
            val k0 = aliceKeys.rotateOwnKey(gid, alice.pubKeyB64, "a1")
            bobKeys.acceptSkdm(k0)
            val m = (1..3).map { aliceKeys.encrypt(gid, alice.pubKeyB64, "a1", "m$it".toByteArray()) }
            assertEquals(listOf(0, 0, 0), m.map { it.keyId })
            // Out of order: 3, then 1 and 2 from the skipped keys.
            assertEquals("m3", String(bobKeys.decrypt(m[2])!!))
            assertEquals("m1", String(bobKeys.decrypt(m[0])!!))
            assertEquals("m2", String(bobKeys.decrypt(m[1])!!))
            // Stale: a message already read does not decrypt again.
            assertNull(bobKeys.decrypt(m[0]))
            assertNull(bobKeys.decrypt(m[2]))
            // The same SKDM delivered again does not rewind the chain.
            bobKeys.acceptSkdm(k0)
            assertNull(bobKeys.decrypt(m[0]))
            // Foreign: the same ciphertext claimed by another sender, or under a key id never distributed.
            val m4 = aliceKeys.encrypt(gid, alice.pubKeyB64, "a1", "m4".toByteArray())
            assertNull(bobKeys.decrypt(m4.copy(senderPubKey = mallory.pubKeyB64)))
            assertNull(bobKeys.decrypt(m4.copy(keyId = 7)))
            // Mallory's own key, not given to Bob.
            aliceKeys.rotateOwnKey(gid, mallory.pubKeyB64, "m1")
            assertNull(bobKeys.decrypt(aliceKeys.encrypt(gid, mallory.pubKeyB64, "m1", "x".toByteArray())))
            assertEquals("m4", String(bobKeys.decrypt(m4)!!))
            // Rotation: a new key id with a fresh chain, decryptable once its SKDM arrives.
            val k1 = aliceKeys.rotateOwnKey(gid, alice.pubKeyB64, "a1")
            assertEquals(1, k1.keyId)
            val m5 = aliceKeys.encrypt(gid, alice.pubKeyB64, "a1", "m5".toByteArray())
            assertEquals(1, m5.keyId)
            assertNull(bobKeys.decrypt(m5))
            bobKeys.acceptSkdm(k1)
            assertEquals("m5", String(bobKeys.decrypt(m5)!!))
        }
    }
}

/** The screens whose IO work ends in `withContext(Dispatchers.Main)` (create, remove), under [groupsComposeRule]. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GroupsCreateTest {
    @get:Rule val compose = groupsComposeRule()

    private fun uniq() = System.nanoTime() % 100000

    /**
     * Alice creates a group on the create screen with two contacts (Bob a member, Carol read-only); Bob and
     * Carol learn of it from their first group message and fetch it; texts and an attachment go round; Carol is
     * notified until she mutes the group, then leaves it.
     */
    @Test
    fun createAndChatAmongThreeMembers() {
        Peer(GroupMemberPeer::class, "peer.name" to "Bob${uniq()}").use { bobPeer ->
        Peer(GroupMemberPeer::class, "peer.name" to "Carol${uniq()}").use { carolPeer ->
            val c = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val (bob, bobDev, bobSignal) = bobPeer.await("ready", 180_000).split(" ")
                val (carol, _, carolSignal) = carolPeer.await("ready", 180_000).split(" ")
                c.keyStore.saveContact(Contact("Bob", bob, bobSignal))
                c.keyStore.saveContact(Contact("Carol", carol, carolSignal))
                val alice = c.myPub()

                // List groups: none yet.
                compose.openGroups()
                compose.waitForText(str(R.string.groups_empty_title))

                // Create: name, Bob as member, Carol read-only.
                compose.tap("group_create_fab")
                compose.waitForTag("group_name_input")
                compose.onNodeWithTag("group_name_input").performTextInput("Trio")
                compose.tap("group_pick_Bob")
                compose.tap("group_pick_Carol")
                compose.onAllNodes(hasText(str(R.string.role_member)) and hasAnyAncestor(hasTestTag("group_pick_Carol")), useUnmergedTree = true)[0].performClick()
                compose.waitForText(str(R.string.role_readonly))
                compose.onNodeWithText(str(R.string.role_readonly)).performClick()
                compose.tap("group_create_submit")
                Harness.waitUntil(60_000, "group created") { bg { c.groupStore.observeGroups().first() }.isNotEmpty() }
                val g = bg { c.groupStore.observeGroups().first() }.single()
                val gid = g.groupId
                assertEquals(mapOf(alice to "ADMIN", bob to "MEMBER", carol to "READ_ONLY"), c.memberRoles(gid))
                assertTrue(GroupStateCodec.verify(g.stateJson, g.stateSigB64, alice))
                val published = c.relayState(gid) as GroupRelayEvent.Snapshot
                assertEquals(g.stateJson, published.snapshotJson)
                // The list now shows it.
                compose.waitForTag("group_row_$gid")
                compose.onNodeWithText("Trio").assertExists()

                // Unknown group fetched on first message (the admin's sender key), with each one's role.
                bobPeer.tell("group $gid"); assertEquals("MEMBER Trio", bobPeer.await("group"))
                carolPeer.tell("group $gid"); assertEquals("READ_ONLY Trio", carolPeer.await("group"))
                // Sender keys distributed: Bob holds Alice's key.
                bobPeer.tell("key $gid $alice ${c.keyStore.deviceId()}"); assertEquals("true", bobPeer.await("key"))

                // Alice sends a text; both receive it.
                compose.tap("group_row_$gid")
                compose.waitForTag("group_send_input")
                compose.onNodeWithTag("group_send_input").performTextInput("hello trio")
                compose.tap("group_send_button")
                bobPeer.tell("msg $gid hello trio"); assertEquals(alice, bobPeer.await("msg"))
                carolPeer.tell("msg $gid hello trio"); assertEquals(alice, carolPeer.await("msg"))
                // Carol, away from the group chat, is notified; then she mutes the group.
                carolPeer.tell("notice $gid"); assertEquals("Trio/${alice.take(8)}: hello trio", carolPeer.await("notice"))
                carolPeer.tell("mute $gid"); carolPeer.await("muted")

                // Bob sends (his own key goes out first); Alice and Carol receive it.
                bobPeer.tell("send $gid hi from bob"); bobPeer.await("sent")
                compose.waitForText("hi from bob", 60_000)
                assertNotNull(bg { c.groupStore.getSenderKey(gid, bob, bobDev, 0) })
                carolPeer.tell("msg $gid hi from bob"); assertEquals(bob, carolPeer.await("msg"))
                // Muted: stored, not notified.
                carolPeer.tell("notice $gid"); assertEquals("Trio/${alice.take(8)}: hello trio", carolPeer.await("notice"))

                // Three texts sent back to back (within a second) all reach Bob.
                val texts = listOf("one", "two", "three")
                texts.forEach { compose.onNodeWithTag("group_send_input").performTextInput(it); compose.tap("group_send_button") }
                texts.forEach { bobPeer.tell("msg $gid $it"); assertEquals(alice, bobPeer.await("msg")) }

                // Alice sends an attachment (shared into the app); Bob receives its reference.
                val file = File(Harness.app.cacheDir, "photo.png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
                c.e2ePendingAttachment.value = E2EAttachment(Uri.fromFile(file), "image/png", "photo.png")
                Harness.waitUntil(what = "attachment staged") { compose.waitForIdle(); c.e2ePendingAttachment.value == null }
                compose.tap("group_send_button")
                compose.waitForTag("attachment_bubble", 60_000)
                bobPeer.tell("msg $gid photo.png"); assertEquals(alice, bobPeer.await("msg"))

                // Carol, a plain member, leaves through the group chat's menu.
                carolPeer.tell("leave $gid"); carolPeer.await("left")
                // Bob, a plain member, leaves through the members screen: back on the chat list, the group stays gone.
                bobPeer.tell("leave $gid members"); assertEquals("true", bobPeer.await("left"))

                bobPeer.tell("done"); carolPeer.tell("done")
                bobPeer.finish(); carolPeer.finish()
            }
        }
        }
    }

    /** A member opens a group its creator deleted: the chat says so and removes it locally. */
    @Test
    fun removeDeletedGroup() {
        Peer(GroupMemberPeer::class, "peer.name" to "Bob${uniq()}", "peer.rule" to "default").use { bobPeer ->
            val c = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use {
                val (bob, _, bobSignal) = bobPeer.await("ready", 180_000).split(" ")
                c.keyStore.saveContact(Contact("Bob", bob, bobSignal))
                val gid = bg { c.orchestrator().create("Gone", listOf(bob to GroupRole.MEMBER)) }
                bobPeer.tell("group $gid"); assertEquals("MEMBER Gone", bobPeer.await("group"))
                assertTrue(bg { c.orchestrator().deleteGroup(gid) })
                bobPeer.tell("remove $gid"); assertEquals("ok", bobPeer.await("removed"))
                bobPeer.tell("done")
                bobPeer.finish()
            }
        }
    }
}
