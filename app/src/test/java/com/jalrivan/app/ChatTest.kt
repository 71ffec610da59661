/*
 * End-to-end and unit tests of one-to-one chat, run under Robolectric. ChatTest drives Alice's app
 * while a separate BobChatPeer test runs Bob's app as a peer, reached through Peer; the two
 * exchange named checkpoints via PeerLink (say/heard on Bob's side, await/tell on Alice's). Each
 * side blocks on the other's next message, so the two scripts have to issue their checkpoints in
 * the same order. ChatRulesTest works below the UI on proof-of-work tokens, Signal sessions
 * between two in-memory parties, encrypted attachment blobs and the database upgrade from version
 * 9. The top-level helpers shared by these tests read the safety number, run blocking IO, list
 * posted notifications and send a message.
 */
package com.jalrivan.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.room.Room
import androidx.test.platform.app.InstrumentationRegistry
import com.jalrivan.app.crypto.Canonical
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.crypto.MediaBlobCodec
import com.jalrivan.app.db.MessageDatabase
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.db.SignalIdentityEntity
import com.jalrivan.app.db.SignalLocalEntity
import com.jalrivan.app.model.Contact
import com.jalrivan.app.pow.HashcashSolver
import com.jalrivan.app.signal.PreKeyManager
import com.jalrivan.app.signal.SignalIdentity
import com.jalrivan.app.signal.SignalResult
import com.jalrivan.app.signal.SignalSessionManager
import com.jalrivan.app.signal.SignalStores
import com.jalrivan.app.signal.stores.RoomIdentityKeyStore
import com.jalrivan.app.signal.stores.RoomKyberPreKeyStore
import com.jalrivan.app.signal.stores.RoomPreKeyStore
import com.jalrivan.app.signal.stores.RoomSessionStore
import com.jalrivan.app.signal.stores.RoomSignedPreKeyStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.state.PreKeyBundle
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom

/** The safety number as the contact profile shows it (groups of five digits), after opening its security details. */
internal fun ComposeTestRule.readSafetyNumber(): String {
    // The safety number only appears after the security details are opened, so this helper assumes
    // the contact profile is already on screen.
    onNodeWithText(str(R.string.contact_security_details)).performClick()
    waitFor(hasText(str(R.string.contact_safety_number)))
    // The helper waits for exactly 12 five-digit groups, that is 60 digits, so a half-rendered
    // screen is never read.
    Harness.waitUntil(what = "safety number") { screenTexts().count { it.matches(Regex("\\d{5}")) } == 12 }
    return screenTexts().filter { it.matches(Regex("\\d{5}")) }.joinToString("")
}

/** Runs [block] off the main thread, as the app's own database calls do. */
internal fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

/**
 * Lists notifications posted so far, read from Robolectric's shadow of the system
 * NotificationManager.
 */
internal fun notifications(): List<Notification> =
    shadowOf(Harness.app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Bob's side of the 1:1 chat: Alice's first message lands in his Requests tab with a notification; he
 * accepts, taps the notification, reads and replies, opens her photo, reports his safety number, then
 * mutes her: her last message is stored but not notified. Once Alice has lost her session, he writes once,
 * waits for her session reset to drop his session, and writes again.
 */
@RunWith(RobolectricTestRunner::class)
class BobChatPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        // Bob's username comes from the system property set by Alice's test when it starts this
        // peer.
        compose.launchOnboarded("Bob", System.getProperty("peer.username")).use { scenario ->
            PeerLink.say("ready", container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            compose.onNodeWithTag("tab_requests").performClick()
            // A long timeout, because Alice's first message has to pass through the relay before
            // the request can show.
            compose.waitForTag("request_accept", 120_000)
            compose.waitForText("hello bob")
            // single() fails if there is no notification with this text, or more than one.
            val notification = notifications().single { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "hello bob" }
            // The notification text is sent back so that Alice can check it matches what she sent.
            PeerLink.say("notified", notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!)
            compose.onNodeWithTag("request_accept").performClick()
            Harness.waitUntil(what = "request accepted") { container.keyStore.loadContacts().isNotEmpty() }

            // The tap is simulated by taking the intent stored in the notification's PendingIntent
            // and delivering it as a new intent to the running activity.
            val tap = shadowOf(notification.contentIntent).savedIntent
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
            compose.waitForTag("message_input")
            compose.waitForText("hello bob")
            // Sending is possible only once the send button exists, which here stands in for the
            // chat being connected.
            Harness.waitUntil(what = "connected") { compose.onAllNodes(hasTestTag("chat_send")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("message_input").performTextInput("hi alice")
            compose.waitFor(hasTestTag("chat_send").and(androidx.compose.ui.test.isEnabled()))
            compose.onNodeWithTag("chat_send").performClick()
            PeerLink.say("replied", "-")

            compose.waitForTag("attachment_bubble", 120_000)
            compose.onNodeWithTag("attachment_bubble").performClick()
            compose.waitForTag("attachment_viewer", 60_000)
            compose.onNodeWithTag("attachment_viewer").performClick()
            PeerLink.say("photo_opened", "-")

            // Alice's profile name reached Bob after he accepted (profile payloads both ways).
            Harness.waitUntil(what = "profile name") { container.keyStore.loadContacts().single().profileName == "Alice" }
            val alice = container.keyStore.loadContacts().single()
            // The contact can be labelled with either the profile name or the display name, so the
            // first node matching either one is opened.
            compose.onAllNodes(hasText("Alice").or(hasText(alice.displayName))).onFirst().performClick()
            // Alice compares this value with her own reading of the number.
            PeerLink.say("safety", compose.readSafetyNumber())
            // Bob mutes Alice: her next message is stored but not notified.
            compose.onNodeWithTag("contact_mute_switch").performClick()
            Harness.waitUntil(what = "muted") { container.muteStore.isContactMuted(alice.identityPubKey) }
            compose.onNodeWithTag("nav_back").performClick()
            compose.waitForText("after accept", 120_000)
            // Alice's message arrived while she was muted, so no notification with its text may
            // exist.
            assertTrue(notifications().none { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "after accept" })
            PeerLink.say("got_after_accept", "-")
            // Alice lost her session: this message fails at her, her session_reset drops Bob's, the next builds anew.
            val aliceDevice = PeerLink.heard()
            compose.send("after loss")
            // Addresses are built as public key and device id joined by a slash, with Signal
            // device id 1.
            val toAlice = SignalProtocolAddress("${alice.identityPubKey}/$aliceDevice", 1)
            // This waits until Alice's session reset has deleted Bob's session with her.
            Harness.waitUntil(60_000, "session reset") { !io { container.signalStores.sessions.containsSession(toAlice) } }
            // With no session left, this message has to build a new one.
            compose.send("after reset")
            // Blocks until Alice says she is done, so Bob's app stays alive while she checks her
            // screen.
            PeerLink.heard()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = appComposeRule()

    /**
     * Alice writes to Bob through the relay (prekey bundle, then the session), sees sent → delivered → read,
     * gets his reply, sends a photo he opens, compares safety numbers with him, marks him verified, and
     * after his key changes accepts the new identity from the banner; after she loses her session with him,
     * the automatic session reset lets his messages through again.
     */
    @Test
    fun sendReceiveReceiptsPhotoSafetyNumberAndIdentityChange() {
        // A numeric suffix of up to five digits, e.g. "bob42731", keeps repeated runs from reusing
        // a username on the shared relay.
        val bob = "bob" + (System.nanoTime() % 100000)
        // Starts BobChatPeer as a separate peer with that username; use closes it when the block
        // ends.
        Peer(BobChatPeer::class, "peer.username" to bob).use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
                // Bob's "ready" carries his identity public key, which is the key of the
                // conversation.
                val bobPub = peer.await("ready")
                compose.addContactByUsername(bob)
                compose.waitForTag("message_input")
                compose.send("hello bob")

                // Alice's own sent messages in the conversation, reloaded on each call.
                fun mine() = io { container.messageDao.findConversationOnce(me, bobPub) }.filter { it.isSentByMe }
                val seen = mutableListOf<String?>()
                // Records each change of status of Alice's first sent message, appending a value
                // only when it differs from the last one, e.g. null, sending, sent, delivered,
                // read.
                fun watch() { mine().firstOrNull()?.status.let { if (seen.lastOrNull() != it) seen += it } }
                Harness.waitUntil(what = "delivered") { watch(); seen.contains("delivered") }
                assertEquals("hello bob", peer.await("notified"))
                peer.await("replied")
                compose.waitForText("hi alice", 60_000)
                Harness.waitUntil(what = "read") { watch(); seen.last() == "read" }
                // Drops the null seen before the message exists, and the transient "sending"
                // state, leaving exactly sent, delivered, read in that order.
                assertEquals(listOf("sent", "delivered", "read"), seen.filterNotNull().filter { it != "sending" })
                // Bob's acceptance came back as a signed accept receipt, so no more proof-of-work is needed.
                Harness.waitUntil(what = "accept receipt") { io { container.acceptReceiptStore.loadReceived(bobPub, me) } != null }

                // A photo from the picker: encrypted, uploaded, and opened on Bob's side.
                val photo = File(Harness.app.cacheDir, "photo.png")
                // Writes a 64×48 solid red PNG to the cache for the picker to return.
                photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
                compose.onNodeWithTag("attach_button").performClick()
                // Robolectric records the picker started for a result; the test answers it with
                // RESULT_OK and the file URI, as a real picker would.
                scenario.onActivity { activity ->
                    val pick = shadowOf(activity).nextStartedActivityForResult
                    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
                }
                // The file name shows once the attachment is staged, before it is sent.
                compose.waitForText("photo.png")
                compose.waitFor(hasTestTag("chat_send").and(androidx.compose.ui.test.isEnabled()))
                compose.onNodeWithTag("chat_send").performClick()
                compose.waitForTag("attachment_bubble", 60_000)
                peer.await("photo_opened")

                // Contact profile: both sides show the same safety number; mark Bob verified.
                Harness.waitUntil(what = "profile name") { container.keyStore.loadContacts().single().profileName == "Bob" }
                // Bob's entry can show his profile name or his @username.
                compose.onAllNodes(hasText("Bob").or(hasText("@$bob"))).onFirst().performClick()
                assertEquals(peer.await("safety"), compose.readSafetyNumber())
                // The toggle in the profile that is not the mute switch is the verified switch.
                compose.onNode(isToggleable().and(hasTestTag("contact_mute_switch").not())).performScrollTo().performClick()
                Harness.waitUntil(what = "verified") { io { container.signalStores.identities.loadRaw(bobPub) }?.verified == true }
                compose.onNodeWithTag("nav_back").performClick()

                // Bob's identity key changes: sending is blocked until Alice accepts the new identity.
                io {
                    // Replaces Bob's stored identity key with a freshly generated one while
                    // keeping verified set and the timestamps, which models a key change on a
                    // verified contact.
                    val stored = container.signalStores.identities.loadRaw(bobPub)!!
                    container.messageDatabase.signalIdentityDao().upsert(
                        SignalIdentityEntity(bobPub, IdentityKeyPair.generate().publicKey.serialize(), true, stored.firstSeenAt, stored.lastChangedAt),
                    )
                }
                // Sending to the changed key is expected to be blocked and to raise the banner.
                compose.send("while changed")
                compose.waitForText("Identity key changed on a verified contact", 30_000)
                compose.onNodeWithText("Accept new identity").performClick()
                // Accepting the new identity clears the stored identity record, rather than
                // writing the new key into it.
                Harness.waitUntil(what = "identity forgotten") { io { container.signalStores.identities.loadRaw(bobPub) } == null }
                compose.send("after accept")
                peer.await("got_after_accept")

                // Alice's session with Bob is lost (once his read receipt is in): his next message fails to decrypt,
                // the automatic session_reset makes him drop his side, and his message after that gets through.
                Harness.waitUntil(what = "read") { mine().first { it.plaintext == "after accept" }.status == "read" }
                // Only Alice's side of the session is removed; Bob's side still exists, so his
                // next message fails to decrypt at Alice.
                io { container.signalStores.sessions.deleteAllFor(bobPub) }
                // Bob needs Alice's device id to know which of his sessions must disappear.
                peer.tell(container.keyStore.deviceId())
                compose.waitForText("after reset", 90_000)
                // The message that failed to decrypt is never shown; only the one sent after the
                // reset is.
                assertTrue(compose.onAllNodes(hasText("after loss")).fetchSemanticsNodes().isEmpty())
                peer.tell("done")
                // Waits for Bob's test to end; the assertions it made count as part of this test.
                peer.finish()
            }
        }
    }

    /** A long conversation opens on its newest page; scrolling to the top loads older messages. */
    @Test
    fun olderMessagesLoadOnScroll() {
        val container = Harness.useRelay()
        compose.launchOnboarded("Alice", null).use { scenario ->
            val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
            val peer = IdentityKey.generate().encodedPublicKey()
            container.keyStore.saveContact(Contact(displayName = "Carol", identityPubKey = peer, signalIdentityPub = SignalIdentity.generate().encodedIdentityPub))
            io {
                // 120 messages with ascending times, so number 119 is the newest and number 0 the
                // oldest.
                container.messageDao.insertAll((0 until 120).map {
                    MessageEntity("old-$it", peer, me, "message number $it", 1_000L + it, false, receivedAt = 1_000_000L + it)
                })
            }
            container.contactsVersion.value += 1
            compose.waitForTag("chat_row_$peer")
            compose.onNodeWithTag("chat_row_$peer").performClick()
            compose.waitForText("message number 119")
            // Number 0 must not be loaded when the conversation first opens.
            assertTrue(compose.onAllNodes(hasText("message number 0")).fetchSemanticsNodes().isEmpty())
            Harness.waitUntil(what = "oldest message") {
                // Scrolls to the top on every poll, because each scroll can load just one older
                // page before the list grows again.
                compose.onNode(hasScrollAction()).performScrollToIndex(0)
                compose.onAllNodes(hasText("message number 0")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}

internal fun ComposeTestRule.send(text: String) {
    onNodeWithTag("message_input").performTextInput(text)
    // The send button turns enabled only after the typed text is taken in, so the test waits for
    // that before clicking.
    waitFor(hasTestTag("chat_send").and(androidx.compose.ui.test.isEnabled()), 30_000)
    onNodeWithTag("chat_send").performClick()
}
/** Rules the 1:1 chat rests on: proof-of-work, Signal sessions, attachment blobs, the database upgrade. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    @Test
    fun hashcashTokenVerifiesOnlyUnchanged() = runBlocking {
        val from = IdentityKey.generate().encodedPublicKey()
        val to = IdentityKey.generate().encodedPublicKey()
        // Solves a token for this sender and recipient at difficulty 16.
        val token = HashcashSolver.solve(from, to, 16)
        assertTrue(HashcashSolver.verify(token, 16))
        // Changing the timestamp or swapping sender and recipient invalidates the token, so all
        // three fields are bound into what was solved.
        assertFalse(HashcashSolver.verify(token.copy(ts = token.ts + 1), 16))
        assertFalse(HashcashSolver.verify(token.copy(to = from, from = to), 16))
        // 32 zero bytes give 32 × 8 = 256 leading zero bits.
        assertEquals(256, HashcashSolver.leadingZeroBits(ByteArray(32)))
        // 0x1F is 00011111, so 3 leading zero bits.
        assertEquals(3, HashcashSolver.leadingZeroBits(byteArrayOf(0x1F)))
    }

    /**
     * A complete Signal party with its own in-memory database, identity and stores, so two parties
     * share no state.
     */
    private class Party(val name: String) {
        val db = Room.inMemoryDatabaseBuilder(Harness.app, MessageDatabase::class.java).allowMainThreadQueries().build()
        val identity = SignalIdentity.generate()
        val stores = SignalStores(
            sessions = RoomSessionStore(db.signalSessionDao()),
            identities = RoomIdentityKeyStore(db.signalIdentityDao(), db.signalLocalDao(), identity),
            preKeys = RoomPreKeyStore(db.signalPreKeyDao()),
            signedPreKeys = RoomSignedPreKeyStore(db.signalSignedPreKeyDao()),
            kyberPreKeys = RoomKyberPreKeyStore(db.signalKyberPreKeyDao()),
        )
        val manager = SignalSessionManager(stores)

        init {
            // Registration id 4242, stored as four big-endian bytes (ByteBuffer's default order);
            // the same value is placed in the bundle below.
            db.signalLocalDao().upsert(SignalLocalEntity("registration_id", ByteBuffer.allocate(4).putInt(4242).array()))
        }

        /** Publishes prekeys the way the app does on connect, and builds the bundle a peer would fetch. */
        suspend fun bundle(): PreKeyBundle {
            var out: PreKeyBundle? = null
            // The publisher callback receives the prekeys that would go to the server, and the
            // bundle is built from them using device id 1 and the first one-time prekey.
            PreKeyManager(stores, identity, db.signalLocalDao(), publisher = { _, spk, kyber, otks ->
                val otk = otks.first()
                out = PreKeyBundle(
                    4242, 1, otk.id, otk.keyPair.publicKey, spk.id, spk.keyPair.publicKey, spk.signature,
                    identity.identityKeyPair.publicKey, kyber.id, kyber.keyPair.publicKey, kyber.signature,
                )
            }).replenishIfNeeded()
            // Fails if replenishIfNeeded published nothing and so never called the callback.
            return out!!
        }
    }

    @Test
    fun signalMessagesRoundTripAndTamperingIsRejected() = runBlocking {
        val alice = Party("alice")
        val bob = Party("bob")
        val toBob = SignalProtocolAddress("bob", 1)
        val toAlice = SignalProtocolAddress("alice", 1)

        // The first message needs Bob's bundle, because no session exists yet.
        val first = (alice.manager.encrypt(toBob, bob.bundle(), "hello bob") as SignalResult.Success).value
        assertEquals("hello bob", (bob.manager.decryptAuto(toAlice, first) as SignalResult.Success).value)
        // A replayed message is refused.
        assertTrue(bob.manager.decryptAuto(toAlice, first) !is SignalResult.Success)

        // A null bundle is passed here because the session already exists from Alice's first
        // message.
        val reply = (bob.manager.encrypt(toAlice, null, "hi alice") as SignalResult.Success).value
        assertEquals("hi alice", (alice.manager.decryptAuto(toBob, reply) as SignalResult.Success).value)

        val next = (alice.manager.encrypt(toBob, null, "second") as SignalResult.Success).value
        // Flips the low bit of the middle byte of the ciphertext.
        val tampered = next.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 1).toByte() }
        assertTrue(bob.manager.decryptAuto(toAlice, tampered) is SignalResult.Undecryptable)
        // The rejected tampered copy left Bob's session state unchanged, so the genuine message
        // still decrypts.
        assertEquals("second", (bob.manager.decryptAuto(toAlice, next) as SignalResult.Success).value)
        // Empty input gives Undecryptable and throws nothing.
        assertTrue(bob.manager.decryptAuto(toAlice, ByteArray(0)) is SignalResult.Undecryptable)
    }

    @Test
    fun attachmentBlobRoundTripAndTamperingIsRejected() {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val photo = ByteArray(5000) { it.toByte() }
        val blob = MediaBlobCodec.encrypt(key, photo, "image/jpeg", photo.size.toLong())
        assertArrayEquals(photo, MediaBlobCodec.decrypt(key, blob, "image/jpeg", photo.size.toLong()))
        // Flipping one bit of byte 40 of the blob must make decryption return null.
        val flipped = blob.copyOf().also { it[40] = (it[40].toInt() xor 1).toByte() }
        assertNull(MediaBlobCodec.decrypt(key, flipped, "image/jpeg", photo.size.toLong()))
        // mime type and size are bound to the blob
        assertNull(MediaBlobCodec.decrypt(key, blob, "image/png", photo.size.toLong()))
        assertNull(MediaBlobCodec.decrypt(key, blob, "image/jpeg", photo.size + 1L))
        // Decryption with a different key, all zeros here, also returns null.
        assertNull(MediaBlobCodec.decrypt(ByteArray(32), blob, "image/jpeg", photo.size.toLong()))
    }

    /**
     * A version 9 database (before call_log, the deleted tombstones and the per-device sender-key table) is
     * upgraded by the app's own MessageDatabase.getInstance to 12 without losing messages or groups.
     */
    @Test
    fun databaseMigratesFrom9To12KeepingData() {
        val app = Harness.app
        // The v12 tables as Room creates them, then taken back to their v9 shape.
        val scratch = Room.inMemoryDatabaseBuilder(app, MessageDatabase::class.java).allowMainThreadQueries().build()
        val db12 = scratch.openHelper.writableDatabase
        // Only user tables are collected, skipping SQLite's internal tables, android_metadata and
        // Room's own table.
        val ddl = db12.query("SELECT name, sql FROM sqlite_master WHERE type = 'table' AND sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name NOT IN ('android_metadata', 'room_master_table')")
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }
        scratch.close()
        // A fresh process: no database opened yet, and none on disk.
        val instance = MessageDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as MessageDatabase?)?.close()
        instance.set(null, null)
        app.deleteDatabase("jalrivan_messages.db")
        val file = app.getDatabasePath("jalrivan_messages.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            ddl.filter { it.first != "call_log" && it.first != "group_sender_keys" }.forEach { db.execSQL(it.second) }
            db.execSQL("ALTER TABLE channels DROP COLUMN deleted")
            db.execSQL("ALTER TABLE groups DROP COLUMN deleted")
            db.execSQL("CREATE TABLE group_sender_keys (groupId TEXT NOT NULL, senderPubKey TEXT NOT NULL, keyId INTEGER NOT NULL, chainKeyB64 TEXT NOT NULL, PRIMARY KEY(groupId, senderPubKey))")
            db.execSQL("INSERT INTO messages (id, fromPubKey, toPubKey, plaintext, timestamp, isSentByMe, is_request, received_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf("m1", "alice", "bob", "kept across the upgrade", 1L, 1, 0, 1000L))
            // Setting the file's user version to 9 makes Room run its migrations from 9 up to 12
            // when it opens the file.
            db.version = 9
        }
        val groupColumns = ddl.first { it.first == "groups" }.second
        // Checks that the current schema does have the deleted column, so the drop above really
        // turned the file into a version 9 layout.
        assertTrue(groupColumns.contains("deleted"))

        val migrated = MessageDatabase.getInstance(app)
        try {
            io {
                assertEquals("kept across the upgrade", migrated.messageDao().findAll().single().plaintext)
                val h = migrated.openHelper.writableDatabase
                assertEquals(12, h.version)
                // Each query throws if a column or table added by the migration is missing.
                h.query("SELECT deleted FROM groups").close()
                h.query("SELECT deleted FROM channels").close()
                h.query("SELECT senderDeviceId FROM group_sender_keys").close()
                h.query("SELECT durationMs FROM call_log").close()
            }
        } finally {
            migrated.close()
            // The singleton is cleared again so that later tests do not get this closed instance.
            instance.set(null, null)
        }
    }
}
