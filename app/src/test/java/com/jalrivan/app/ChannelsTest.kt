package com.jalrivan.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.jalrivan.app.channels.ChannelHandleClient
import com.jalrivan.app.channels.ChannelIdentity
import com.jalrivan.app.channels.ChannelInviteCodec
import com.jalrivan.app.channels.ChannelOrchestrator
import com.jalrivan.app.channels.ChannelRelay
import com.jalrivan.app.channels.ChannelRelayEvent
import com.jalrivan.app.channels.ChannelState
import com.jalrivan.app.channels.ChannelStateCodec
import com.jalrivan.app.channels.ChannelStore
import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.network.HandleRelayApi
import com.jalrivan.app.network.RelayEvent
import com.jalrivan.app.protocol.ChannelHandleRecordWire
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.runBlocking
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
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
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

private fun AppContainer.channel(cid: String) = io { channelStore.getChannel(cid) }
private fun AppContainer.posts(cid: String) = io { channelStore.listPosts(cid) }

private fun ComposeTestRule.tapTag(tag: String) {
    waitForTag(tag)
    onNodeWithTag(tag, useUnmergedTree = true).apply { if (scrollable(tag)) performScrollTo() }.performClick()
}

private fun ComposeTestRule.scrollable(tag: String) =
    onAllNodes(hasTestTag(tag).and(hasAnyAncestor(androidx.compose.ui.test.hasScrollAction())), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/**
 * appComposeRule with one change. Its effect context (Dispatchers.Main) and the test's own
 * ApplyingContinuationInterceptor (another key) both stay in every composition context; a scope's
 * launch(Dispatchers.IO) drops Main and falls back to the test's interceptor, and a withContext(Dispatchers.Main)
 * inside drops that one and falls back to IO, so the channel screens navigated from an IO thread. Here the
 * main dispatcher refuses the test's interceptor, so each context has one interceptor, as on a device (delays
 * stay on the main looper's clock, as with Dispatchers.Main).
 */
@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
private object MainEffects : kotlinx.coroutines.CoroutineDispatcher(), kotlinx.coroutines.Delay by (kotlinx.coroutines.Dispatchers.Main as kotlinx.coroutines.Delay) {
    override fun isDispatchNeeded(context: kotlin.coroutines.CoroutineContext) = kotlinx.coroutines.Dispatchers.Main.isDispatchNeeded(context)
    override fun dispatch(context: kotlin.coroutines.CoroutineContext, block: Runnable) = kotlinx.coroutines.Dispatchers.Main.dispatch(context, block)
    override fun plus(context: kotlin.coroutines.CoroutineContext): kotlin.coroutines.CoroutineContext =
        if (context.javaClass.simpleName == "ApplyingContinuationInterceptor") this else super.plus(context)
}

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
private fun channelComposeRule() = androidx.compose.ui.test.junit4.createEmptyComposeRule(MainEffects)

/** Chat list → menu → Channels. */
private fun ComposeTestRule.openChannels() {
    waitForTag("chat_list_menu")
    onNodeWithTag("chat_list_menu").performClick()
    waitForTag("menu_channels")
    onNodeWithTag("menu_channels").performClick()
    waitForTag("channel_create_fab")
}

/** Channels → FAB → name (and @handle) → create, until the new channel's feed shows; returns its id. */
private fun ComposeTestRule.createChannel(c: AppContainer, name: String, handle: String?): String {
    openChannels()
    onNodeWithTag("channel_create_fab").performClick()
    waitForTag("channel_name_input")
    onNodeWithTag("channel_name_input").performTextInput(name)
    onNodeWithTag("channel_description_input").performTextInput("About $name")
    if (handle != null) onNodeWithTag("channel_handle_input").performTextInput(handle)
    onNodeWithTag("channel_create_submit").performClick()
    waitForTag("channel_feed_empty", 90_000)
    return io { c.channelStore.listChannels() }.single { it.name == name }.channelId
}

/** Writes a post in the open feed and waits until it is published and the composer is free again. */
private fun ComposeTestRule.publish(c: AppContainer, cid: String, text: String) {
    onNodeWithTag("channel_post_input").performTextInput(text)
    onNodeWithTag("channel_post_publish").performClick()
    Harness.waitUntil(60_000, "post published") { c.posts(cid).any { it.text == text } }
    waitForTag("channel_post_publish")
}

/** Waits until the snackbar [text] has gone (it would cover the buttons at the bottom). */
private fun ComposeTestRule.snackbarGone(text: String) =
    Harness.waitUntil(what = "snackbar gone") { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

private fun ComposeTestRule.backTo(scenario: ActivityScenario<MainActivity>, tag: String) {
    repeat(6) {
        if (onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()) return
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        Harness.tick()
    }
    waitForTag(tag)
}

/** A red PNG handed back by the system photo picker. */
private fun pickPhoto(scenario: ActivityScenario<MainActivity>, name: String) {
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
    val photo = File(Harness.app.cacheDir, name)
    photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    scenario.onActivity { activity ->
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }
}

/** Back to the chat list, then Channels → the channel's row: its feed opens and refreshes the channel's state. */
private fun ComposeTestRule.reopenFeed(scenario: ActivityScenario<MainActivity>, cid: String) {
    backTo(scenario, "chat_list_fab")
    openChannels()
    tapTag("channel_row_$cid")
    waitForTag("channel_feed")
}

/** Opens a post in the feed (its comments are fetched), waits for [seen] and comments [text]; back to the feed. */
private fun ComposeTestRule.comment(postId: String, seen: String?, text: String) {
    tapTag("channel_post_$postId")
    if (seen != null) waitForText(seen, 30_000)
    waitForTag("comment_input")
    onNodeWithTag("comment_input").performTextInput(text)
    onNodeWithTag("comment_send").performClick()
    waitForText(text, 30_000)
    onNodeWithTag("nav_back").performClick()
}

private fun openLink(scenario: ActivityScenario<MainActivity>, link: String) = scenario.onActivity {
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
}

/**
 * The subscriber in its own JVM: onboards, then runs the owner's commands one by one ("handle <h> <cid>",
 * "comment <postId> <seen>", "admin <cid>", "unsubscribe <cid>", "invite <cid> <link>", "deleted <cid>") and
 * reports each result.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ChannelSubscriberPeer {
    @get:Rule val compose = channelComposeRule()

    @Test
    fun run() {
        val c = Harness.useRelay()
        compose.launchOnboarded("Bob", null).use { scenario ->
            PeerLink.say("ready", c.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            while (true) {
                val args = PeerLink.heard().split(" ")
                when (args[0]) {
                    // Search an unknown handle (its message), then the real one, and subscribe.
                    "handle" -> {
                        compose.openChannels()
                        compose.onNodeWithTag("channel_handle_search_field").performTextInput("no_" + args[1])
                        compose.onNodeWithTag("channel_handle_search_button").performClick()
                        compose.waitForText(str(R.string.channel_handle_not_found))
                        compose.onNodeWithTag("channel_handle_search_field").performTextReplacement("@" + args[1])
                        compose.onNodeWithTag("channel_handle_search_button").performClick()
                        compose.tapTag("channel_handle_subscribe_button")
                        compose.waitForTag("channel_feed_empty", 60_000)
                        assertEquals("SUBSCRIBER", c.channel(args[2])?.myRole)
                        assertFalse(compose.onAllNodes(hasTestTag("channel_post_input")).fetchSemanticsNodes().isNotEmpty())
                        PeerLink.say("subscribed", args[2])
                    }
                    // A new post reaches the open feed through channel_post_notify.
                    "await" -> {
                        compose.waitForText(args[1], 60_000)
                        PeerLink.say("seen", args[1])
                    }
                    // The owner's comment reaches the post screen; his own reaches the owner.
                    "comment" -> {
                        compose.comment(args[1], args[2], "bob's comment")
                        PeerLink.say("commented", "-")
                    }
                    // Made admin, he can post once the feed is opened again.
                    "admin" -> {
                        compose.reopenFeed(scenario, args[1])
                        compose.waitForTag("channel_post_input", 30_000)
                        compose.publish(c, args[1], "by bob")
                        PeerLink.say("posted", c.channel(args[1])!!.myRole)
                    }
                    // Made subscriber again (the reopened feed learns it), he leaves.
                    "unsubscribe" -> {
                        compose.reopenFeed(scenario, args[1])
                        Harness.waitUntil(what = "demoted") { c.channel(args[1])?.myRole == "SUBSCRIBER" }
                        compose.tapTag("channel_settings_button")
                        compose.tapTag("channel_unsubscribe_button")
                        compose.waitForTag("channel_create_fab")
                        Harness.waitUntil(what = "left") { c.channel(args[1]) == null }
                        PeerLink.say("left", "-")
                    }
                    // The invite link opens the join dialog; joining fetches the channel's posts.
                    "invite" -> {
                        compose.backTo(scenario, "chat_list_fab")
                        openLink(scenario, args[2])
                        compose.waitForText(str(R.string.dialog_join_channel))
                        compose.onNodeWithText(str(R.string.dialog_join_channel)).performClick()
                        compose.waitForTag("channel_feed", 60_000)
                        PeerLink.say("joined", c.posts(args[1]).map { it.text }.sorted().joinToString(","))
                    }
                    // Opening the feed after the owner deleted the channel shows it deleted; long-press removes it.
                    "deleted" -> {
                        compose.reopenFeed(scenario, args[1])
                        compose.waitForTag("channel_deleted_banner", 30_000)
                        assertTrue(c.channel(args[1])!!.deleted)
                        compose.backTo(scenario, "chat_list_fab")
                        compose.openChannels()
                        compose.waitForTag("channel_deleted_subtitle_${args[1]}")
                        compose.onNodeWithTag("channel_row_${args[1]}").performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnLongClick)
                        compose.tapTag("channels_remove_confirm")
                        Harness.waitUntil(what = "removed") { c.channel(args[1]) == null }
                        PeerLink.say("removed", "-")
                        return
                    }
                }
            }
        }
    }
}

/** On the default screen size: under the tall w400dp-h1600dp qualifier an AlertDialog with a text field never settles. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule val compose = channelComposeRule()

    private fun uniq() = System.nanoTime() % 1_000_000

    /**
     * One owner alone: create a channel without a handle; in its feed write a post with text and a photo, edit
     * and delete posts; comment on a post, edit and delete the comment; in settings rename it, describe it, set
     * an avatar, turn comments off (the post screen then says so) and register a @handle with proof-of-work.
     */
    @Test
    fun feedCommentsAndSettings() {
        val c = Harness.useRelay()
        compose.launchOnboarded("Alice", null).use { scenario ->
            val cid = compose.createChannel(c, "Daily", null)
            assertEquals("CREATOR", c.channel(cid)?.myRole)

            // Feed: a text post, then one with an attachment.
            compose.publish(c, cid, "first post")
            compose.onNodeWithTag("channel_post_attach").performClick()
            pickPhoto(scenario, "photo.png")
            compose.waitForText("photo.png")
            compose.publish(c, cid, "with photo")
            compose.waitForTag("channel_post_attachment")
            val first = c.posts(cid).single { it.text == "first post" }
            val photo = c.posts(cid).single { it.text == "with photo" }
            assertTrue(photo.attachmentJson!!.contains("photo.png"))

            // Edit a post, delete the photo post (a tombstone stays).
            compose.postMenu(first.postId)
            compose.tapTag("channel_post_edit")
            compose.onNodeWithTag("channel_post_edit_input").performTextReplacement("first post, edited")
            compose.onNodeWithTag("channel_post_edit_save").performClick()
            compose.waitForText("first post, edited", 30_000)
            compose.postMenu(photo.postId)
            compose.tapTag("channel_post_delete")
            compose.tapTag("channel_post_delete_confirm")
            compose.waitForText(str(R.string.post_deleted_tombstone), 30_000)
            assertTrue(c.posts(cid).single { it.postId == photo.postId }.deleted)

            // The post and its comments.
            compose.tapTag("channel_post_${first.postId}")
            compose.waitForTag("channel_post_text")
            compose.onNodeWithTag("comment_input").performTextInput("a comment")
            compose.onNodeWithTag("comment_send").performClick()
            compose.waitForText("a comment", 30_000)
            compose.tapTag("comment_edit")
            compose.onNodeWithTag("edit_comment_input").performTextReplacement("a comment, edited")
            compose.onNodeWithTag("edit_comment_save").performClick()
            compose.waitForText("a comment, edited", 30_000)
            compose.tapTag("comment_delete")
            compose.tapTag("delete_comment_confirm")
            Harness.waitUntil(what = "comment deleted") { io { c.channelStore.listComments(cid, first.postId) }.single().deleted }
            compose.onNodeWithTag("nav_back").performClick()

            // Settings: name, description, avatar, comments off; then a @handle.
            compose.tapTag("channel_settings_button")
            compose.waitForTag("channel_admin_name")
            compose.onNodeWithTag("channel_admin_name").performScrollTo().performTextReplacement("Daily News")
            compose.onNodeWithTag("channel_admin_description").performScrollTo().performTextReplacement("Every day")
            compose.tapTag("channel_admin_avatar_upload")
            pickPhoto(scenario, "avatar.png")
            compose.waitForTag("channel_admin_avatar_remove", 60_000)
            compose.tapTag("channel_admin_comments_switch")
            compose.tapTag("channel_admin_save")
            Harness.waitUntil(what = "saved") { c.channel(cid)?.name == "Daily News" }
            compose.snackbarGone(str(R.string.toast_saved))
            c.channel(cid)!!.let {
                assertEquals("Every day", it.description)
                assertFalse(it.commentsEnabled)
                assertNotNull(it.avatarRef)
                assertEquals(1L, it.stateVersion)
            }
            val handle = "daily_${uniq()}"
            compose.onNodeWithTag("channel_admin_handle_input").performScrollTo().performTextInput(handle)
            compose.tapTag("channel_admin_register_handle")
            compose.waitFor(hasTestTag("channel_details_handle").and(hasText("@$handle")), 90_000)
            assertEquals(cid, io { ChannelHandleClient(c.coreRelay(c.keyStore.loadIdentity()!!)).lookup(handle) }?.channelId)

            // With comments off the post screen offers no comment field.
            compose.onNodeWithTag("nav_back").performClick()
            compose.tapTag("channel_post_${first.postId}")
            compose.waitForText(str(R.string.channel_comments_disabled))
            assertTrue(compose.onAllNodes(hasTestTag("comment_input")).fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * Owner and subscriber: the owner creates a channel with a @handle; the subscriber looks it up (an unknown
     * handle first) and subscribes; a new post reaches the subscriber's feed (channel_post_notify); the owner
     * and the subscriber each see the other's comment on it; the owner sees the subscriber, adds him as admin
     * (he can post once he reopens the feed) and removes him, shares the invite link; the subscriber leaves and
     * comes back by that link; the owner deletes the channel, and the subscriber's reopened feed shows it
     * deleted until removed with a long press.
     */
    @Test
    fun subscribeNotifyInviteAndDelete() {
        Peer(ChannelSubscriberPeer::class).use { bob ->
            val c = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val bobPub = bob.await("ready", 180_000)
                val handle = "news_${uniq()}"
                val cid = compose.createChannel(c, "News", handle)
                assertEquals(handle, c.channelHandleStore.get(cid))

                bob.tell("handle $handle $cid")
                assertEquals(cid, bob.await("subscribed"))
                bob.tell("await breaking")
                compose.publish(c, cid, "breaking")
                assertEquals("breaking", bob.await("seen"))

                // Comments: each side sees the other's when it opens the post.
                val postId = c.posts(cid).single().postId
                compose.comment(postId, null, "alice's comment")
                bob.tell("comment $postId alice's")
                bob.await("commented")
                compose.tapTag("channel_post_$postId")
                compose.waitForText("bob's comment", 30_000)
                compose.onNodeWithTag("nav_back").performClick()

                // Settings: the subscriber is counted and listed; add him as admin by key, then remove him.
                compose.tapTag("channel_settings_button")
                compose.waitFor(hasTestTag("channel_details_subcount").and(hasText(" · 1", substring = true)), 30_000)
                compose.waitFor(hasTestTag("channel_admin_subscribers_heading").and(hasText(" · 1", substring = true)), 30_000)
                compose.onNodeWithTag("channel_admin_add_input").performScrollTo().performTextInput(bobPub)
                compose.tapTag("channel_admin_add_button")
                Harness.waitUntil(what = "admin added") { io { c.channelStore.listAdmins(cid) }.contains(bobPub) }
                bob.tell("admin $cid")
                assertEquals("ADMIN", bob.await("posted"))
                compose.tapTag("channel_admin_demote_${bobPub.take(8)}")
                compose.onAllNodes(hasText(str(R.string.channel_remove_admin)).and(hasClickAction())).onLast().performClick()
                Harness.waitUntil(what = "admin removed") { !io { c.channelStore.listAdmins(cid) }.contains(bobPub) }

                // Share the invite link; copy puts the same link on the clipboard.
                compose.tapTag("channel_invite_share_button")
                val chooser = generateSequence { shadowOf(Harness.app).nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
                val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
                assertEquals(cid, ChannelInviteCodec.parse(link)!!.channelId)
                assertEquals(Harness.relayUrl, ChannelInviteCodec.parse(link)!!.hnAddr)
                compose.tapTag("channel_invite_copy_button")
                val clipboard = Harness.app.getSystemService(ClipboardManager::class.java)!!
                Harness.waitUntil(what = "copied") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == link }
                compose.snackbarGone(str(R.string.channel_invite_copied))

                bob.tell("unsubscribe $cid")
                bob.await("left")
                bob.tell("invite $cid $link")
                assertEquals("breaking,by bob", bob.await("joined"))

                // Delete the channel.
                compose.tapTag("channel_admin_delete")
                compose.onAllNodes(hasText(str(R.string.channel_delete_channel)).and(hasClickAction())).onLast().performClick()
                compose.waitForTag("channel_create_fab")
                Harness.waitUntil(what = "deleted") { c.channel(cid) == null }
                bob.tell("deleted $cid")
                bob.await("removed")
                bob.finish()
            }
        }
    }

    // ---- rules ----

    /** An Ed25519 key like an app identity's. */
    private class TestId : ChannelIdentity {
        private val priv = Ed25519PrivateKeyParameters(SecureRandom())
        override val privKeyBytes: ByteArray = priv.encoded
        override val pubKeyBytes: ByteArray = priv.generatePublicKey().encoded
        override val pubKeyB64: String = Base64.getUrlEncoder().withoutPadding().encodeToString(pubKeyBytes)
        override fun sign(payload: ByteArray): ByteArray =
            Ed25519Signer().run { init(true, priv); update(payload, 0, payload.size); generateSignature() }
    }

    /** A relay for the rule tests: answers as scripted. */
    private class ScriptedRelay : ChannelRelay {
        val events = MutableSharedFlow<ChannelRelayEvent>(extraBufferCapacity = 16)
        var onPublish: (String, String) -> ChannelRelayEvent = { cid, _ -> ChannelRelayEvent.StatePublishAck(cid, 0) }
        var onFetch: (String) -> ChannelRelayEvent = { ChannelRelayEvent.Error(it, "not_found") }
        override fun events(): SharedFlow<ChannelRelayEvent> = events
        override suspend fun sendStatePublish(channelId: String, snapshotJson: String, sigB64: String): Boolean { events.emit(onPublish(channelId, snapshotJson)); return true }
        override suspend fun sendStateFetch(channelId: String): Boolean { events.emit(onFetch(channelId)); return true }
        override suspend fun sendPostPublish(channelId: String, postJson: String) = true
        override suspend fun sendPostsFetch(channelId: String, sinceMs: Long, limit: Int): Boolean { events.emit(ChannelRelayEvent.PostsPage(channelId, emptyList(), 0)); return true }
        override suspend fun sendCommentPublish(channelId: String, commentJson: String) = true
        override suspend fun sendCommentsFetch(channelId: String, parentPostId: String, sinceMs: Long, limit: Int) = true
        override suspend fun sendSubscribe(channelId: String): Boolean { events.emit(ChannelRelayEvent.SubscribeAck(channelId, 1)); return true }
        override suspend fun sendSubscribeByHandle(handle: String) = true
        override suspend fun sendUnsubscribe(channelId: String) = true
        override suspend fun sendChannelDelete(id: String, deletedAtMs: Long, sigB64: String) = true
    }

    private fun newStore(): ChannelStore {
        val db = Room.inMemoryDatabaseBuilder(Harness.app, MessageDatabase::class.java).allowMainThreadQueries().build()
        return ChannelStore(db.channelDao(), db.channelAdminDao(), db.channelPostDao(), db.channelCommentDao(), db.channelSubscriptionDao())
    }

    private fun snapshot(state: ChannelState, signer: ChannelIdentity, json: String = ChannelStateCodec.canonicalJson(state)) =
        ChannelRelayEvent.StateSnapshot(state.channelId, json, ChannelStateCodec.sign(state) { signer.sign(it) })

    private fun invite(cid: String, by: ChannelIdentity, exp: Long = System.currentTimeMillis() + 60_000) =
        ChannelInviteCodec.parse(ChannelInviteCodec.build(cid, "relay", by.pubKeyB64, exp) { by.sign(it) })!!

    /**
     * A subscriber takes the relay's channel state only when it is signed by the creator or an admin of the
     * state it already knows, and the inviter is an admin; a forged delete is ignored.
     */
    @Test
    fun channelStateSignaturesAndAdminChecks() = runBlocking {
        val owner = TestId(); val stranger = TestId()
        val state = ChannelState(ChannelStateCodec.deriveChannelId(owner.pubKeyB64, 1000), "News", "d", null, 1000,
            owner.pubKeyB64, 0, listOf(owner.pubKeyB64), true, owner.pubKeyB64, 1000)
        val cid = state.channelId
        val store = newStore()
        val relay = ScriptedRelay()
        val me = ChannelOrchestrator(store, relay, TestId(), publishTimeoutMs = 2_000)

        // Tampered after signing; signed by someone not in it; invited by a non-admin.
        relay.onFetch = { snapshot(state, owner, ChannelStateCodec.canonicalJson(state.copy(name = "Forged"))) }
        assertFalse(me.subscribe(invite(cid, owner)))
        relay.onFetch = { snapshot(state.copy(signedByAdminPubKey = stranger.pubKeyB64), stranger) }
        assertFalse(me.subscribe(invite(cid, owner)))
        relay.onFetch = { snapshot(state, owner) }
        assertFalse(me.subscribe(invite(cid, stranger)))
        assertNull(store.getChannel(cid))
        assertTrue(me.subscribe(invite(cid, owner)))
        assertEquals("SUBSCRIBER", store.getChannel(cid)!!.myRole)

        // A stale update retries on the relay's state only if its signer is an admin of the known state:
        // a stranger who lists himself as admin is refused.
        relay.onPublish = { id, json -> if (ChannelStateCodec.parse(json).version <= 5) ChannelRelayEvent.Error(id, "stale_version") else ChannelRelayEvent.StatePublishAck(id, 6) }
        relay.onFetch = { snapshot(state.copy(version = 5, admins = listOf(owner.pubKeyB64, stranger.pubKeyB64), signedByAdminPubKey = stranger.pubKeyB64), stranger) }
        assertFalse(me.updateState(cid) { it.copy(name = "Renamed") })
        assertEquals(0L, store.getChannel(cid)!!.stateVersion)
        relay.onFetch = { snapshot(state.copy(version = 5, description = "newer"), owner) }
        assertTrue(me.updateState(cid) { it.copy(name = "Renamed") })
        assertEquals(6L, store.getChannel(cid)!!.stateVersion)
        assertEquals("newer", store.getChannel(cid)!!.description)

        // A delete counts only when signed by the creator.
        fun deleted(by: ChannelIdentity) = ChannelRelayEvent.Deleted(cid, by.pubKeyB64, 5000,
            Base64.getUrlEncoder().withoutPadding().encodeToString(by.sign("$cid|delete|5000".toByteArray())))
        relay.onFetch = { deleted(stranger) }
        me.refreshState(cid)
        assertFalse(store.getChannel(cid)!!.deleted)
        relay.onFetch = { deleted(owner) }
        me.refreshState(cid)
        assertTrue(store.getChannel(cid)!!.deleted)
    }

    /** A handle record carries proof-of-work of difficulty 22 over "handle|channel|pub|ts" and the creator's signature. */
    @Test
    fun handleProofOfWork() = runBlocking {
        val owner = TestId()
        val sent = mutableListOf<ChannelHandleRecordWire>()
        val relay = object : HandleRelayApi {
            override val events = MutableSharedFlow<RelayEvent>(extraBufferCapacity = 4)
            override suspend fun sendRegisterChannelHandle(record: ChannelHandleRecordWire): Boolean {
                sent += record; events.emit(RelayEvent.RegisterChannelHandleAckReceived(record.handle)); return true
            }
            override suspend fun sendLookupChannelHandle(handle: String) = true
        }
        val client = ChannelHandleClient(relay)
        assertTrue(client.register("news_1", "cid1", owner.pubKeyBytes, owner.privKeyBytes) { 1234L })
        val rec = sent.single()
        assertEquals(22, rec.powDifficulty)
        val hash = MessageDigest.getInstance("SHA-256").run {
            update("news_1|cid1|${owner.pubKeyB64}|1234".toByteArray()); digest(Base64.getUrlDecoder().decode(rec.powNonce))
        }
        val zeroBits = hash.indexOfFirst { it.toInt() != 0 }.let { i -> i * 8 + Integer.numberOfLeadingZeros(hash[i].toInt() and 0xFF) - 24 }
        assertTrue("leading zero bits $zeroBits", zeroBits >= 22)
        val canonical = client.canonicalize(rec)
        val sig = Base64.getUrlDecoder().decode(rec.sigB64)
        assertTrue(Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(owner.pubKeyBytes, 0)); update(canonical, 0, canonical.size); verifySignature(sig) })
        // The signature covers the proof: another nonce breaks it.
        val other = client.canonicalize(rec.copy(powNonce = "AAAAAAAAAAA"))
        assertFalse(Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(owner.pubKeyBytes, 0)); update(other, 0, other.size); verifySignature(sig) })
    }

    /** An invite link verifies only unexpired, unaltered and signed by the key it names; malformed links don't parse. */
    @Test
    fun inviteLinkVerificationAndExpiry() {
        val owner = TestId(); val other = TestId()
        val now = System.currentTimeMillis()
        val link = ChannelInviteCodec.build("cid1", "relay", owner.pubKeyB64, now + 60_000) { owner.sign(it) }
        val parsed = ChannelInviteCodec.parse(link)!!
        assertEquals(ChannelInviteCodec.Parsed("cid1", "relay", owner.pubKeyB64, now + 60_000, parsed.sigB64), parsed)
        assertTrue(ChannelInviteCodec.verify(parsed, now))
        assertFalse("expired", ChannelInviteCodec.verify(parsed, now + 60_001))
        assertFalse("other channel", ChannelInviteCodec.verify(parsed.copy(channelId = "cid2"), now))
        assertFalse("later expiry", ChannelInviteCodec.verify(parsed.copy(expMs = now + 600_000), now))
        assertFalse("other inviter", ChannelInviteCodec.verify(parsed.copy(inviterPub = other.pubKeyB64), now))
        assertNull(ChannelInviteCodec.parse(link.replace("mesh://channel/", "mesh://group/")))
        assertNull(ChannelInviteCodec.parse(link.substringBefore("&sig=")))
        assertNull(ChannelInviteCodec.parse(link.replace(Regex("exp=\\d+"), "exp=soon")))
    }
}

/** Opens the menu of one post in the feed. */
private fun ComposeTestRule.postMenu(postId: String) =
    onNode(hasTestTag("channel_post_menu").and(hasAnyAncestor(hasTestTag("channel_post_$postId"))), useUnmergedTree = true).performScrollTo().performClick()
