package com.jalrivan.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalrivan.app.crypto.Canonical
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.invite.ContactInvite
import com.jalrivan.app.signal.SafetyNumber
import com.jalrivan.app.signal.SignalIdentity
import com.jalrivan.app.ui.QrRenderer
import com.jalrivan.app.ui.decodeQr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import java.util.Base64

/**
 * Bob's side: onboards with a @username and reports his public key. Told "invite", he shows a one-time invite
 * link on his My QR screen and copies it, publishes one he cancels at once, then waits for the claimer's first
 * message in his Requests tab.
 */
@RunWith(RobolectricTestRunner::class)
class BobPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        // Takes the app container wired to the test relay; its keyStore and inviteManager are read
        // directly further down.
        val container = Harness.useRelay()
        // Onboards as Bob under the username the parent passed in the peer.username property, so
        // the parent knows what to look up.
        compose.launchOnboarded("Bob", System.getProperty("peer.username")).use {
            // Reports Bob's encoded identity key under "ready"; the parent matches stored contacts
            // against it.
            PeerLink.say("ready", container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            // Only claimInviteLink tells "invite". addContactByUsername tells "done" once the
            // contact is saved, so Bob skips this branch and the launch closes.
            if (PeerLink.heard() == "invite") {
                compose.onNodeWithTag("chat_list_menu").performClick()
                compose.onNodeWithTag("menu_my_qr").performClick()
                compose.clickWhenEnabled(str(R.string.show_invite_link))
                compose.waitForText(str(R.string.invite_link_title))
                compose.waitForText(str(R.string.invite_expires, ""))
                // Alice gets the link read back from the clipboard, so it is the one the screen
                // produced, not one built here.
                compose.onNodeWithTag("invite_link_copy").performClick()
                val clipboard = Harness.app.getSystemService(ClipboardManager::class.java)!!
                // Polls until a clip exists, since the copy may not be visible at once.
                Harness.waitUntil(what = "copied") { clipboard.primaryClip != null }
                PeerLink.say("invite", clipboard.primaryClip!!.getItemAt(0).text)
                val node = java.net.URI(Harness.relayUrl).authority
                // Publishes a second invite and cancels it straight away, then sends its link so
                // Alice can check that a cancelled invite gives the expired-link toast.
                PeerLink.say("cancelled", container.inviteManager.publish(node).also { container.inviteManager.cancel(it.inviteId) }.link)
                compose.onNodeWithTag("nav_back").performClick()
                // The claimer is not yet a contact, so her first message is expected under
                // Requests.
                compose.onNodeWithTag("tab_requests").performClick()
                compose.waitForText("hello from the invite", 120_000)
                // Tells Alice the message arrived; she then checks that her pending receipt for
                // Bob is gone.
                PeerLink.say("got", "-")
                // Blocks until the parent's last word, so Bob's app stays up while Alice tries the
                // malformed and cancelled links.
                PeerLink.heard()
            }
        }
    }
}

/** Bob's side of the link and QR job: onboards with a @username, shows his QR and copies his contact link. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough for the QR card and the copy button
class BobQrPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        val username = System.getProperty("peer.username")
        compose.launchOnboarded("Bob", username).use {
            compose.onNodeWithTag("chat_list_menu").performClick()
            compose.onNodeWithTag("menu_my_qr").performClick()
            compose.waitForTag("invite_link_text")
            compose.onNodeWithText(str(R.string.my_qr_copy_link)).performClick()
            val clipboard = Harness.app.getSystemService(ClipboardManager::class.java)!!
            Harness.waitUntil(what = "copied") { clipboard.primaryClip != null }
            val clip = clipboard.primaryClip!!.getItemAt(0).text.toString()
            assertEquals("mesh://contact/$username", clip)
            // The text on screen must equal the clip exactly, not merely exist.
            compose.waitFor(hasTestTag("invite_link_text").and(hasText(clip)))
            // The code on screen is drawn by QrRenderer from that link.
            assertEquals(clip, decodeQr(QrRenderer.render(clip, 640)))
            // Reports "ready" only after these checks, so the parent starts its lookups once the
            // link has been verified.
            PeerLink.say("ready", container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            // Waits for the parent's "done", so Bob stays onboarded while Alice adds him twice.
            PeerLink.heard()
        }
    }
}

/** From the chat list: FAB → new contact → @username → find → add. */
internal fun ComposeTestRule.addContactByUsername(username: String) {
    // Only clicks add; waiting for the saved contact or the opened chat is left to the caller.
    onNodeWithTag("chat_list_fab").performClick()
    onNodeWithTag("fab_new_contact").performClick()
    onNodeWithTag("add_contact_username").performTextInput(username)
    onNodeWithTag("add_contact_find").performClick()
    // The add button appears only once the lookup has found the user, so it is waited for before
    // clicking.
    waitForTag("add_contact_add")
    onNodeWithTag("add_contact_add").performClick()
}

/** A QR code image of [text], as the camera would hand it over. */
private fun qrImage(text: String): Bitmap {
    // Encodes at 300 by 300 so each matrix cell maps to one pixel; a true cell becomes black, for
    // 90,000 setPixel calls.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
    return Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun addContactByUsername() {
        // nanoTime % 100000 lies in 0 to 99999, so the name is bob plus up to five digits; for
        // example, a nanoTime ending in 1234567 gives bob34567, and the name varies between runs.
        val bob = "bob" + (System.nanoTime() % 100000)
        // Starts BobPeer with the name as its peer.username property; use closes the peer when the
        // block ends.
        Peer(BobPeer::class, "peer.username" to bob).use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use {
                // Blocks until Bob has onboarded and sent his key, so the lookups below look for a
                // name that is already registered.
                val bobPub = peer.await("ready")
                compose.onNodeWithTag("chat_list_fab").performClick()
                compose.onNodeWithTag("fab_new_contact").performClick()
                // Nobody holds this name, so the dialog must show not-found; Cancel then closes
                // it, and the second try starts from an empty field.
                compose.onNodeWithTag("add_contact_username").performTextInput("nobody_" + bob)
                compose.onNodeWithTag("add_contact_find").performClick()
                compose.waitFor(hasTestTag("add_contact_status").and(hasText(str(R.string.add_contact_not_found))))
                compose.onNodeWithText(str(R.string.cancel)).performClick()

                compose.onNodeWithTag("chat_list_fab").performClick()
                compose.onNodeWithTag("fab_new_contact").performClick()
                compose.onNodeWithTag("add_contact_username").performTextInput(bob)
                compose.onNodeWithTag("add_contact_find").performClick()
                compose.waitForTag("add_contact_add")
                compose.onNodeWithTag("add_contact_add").performClick()
                // Polls the key store for a contact holding Bob's reported key.
                Harness.waitUntil(what = "contact saved") { container.keyStore.loadContacts().any { it.identityPubKey == bobPub } }
                // The saved display name is the username with a leading @.
                assertEquals("@$bob", container.keyStore.loadContacts().first { it.identityPubKey == bobPub }.displayName)
                // Releases Bob's peer from its heard() call so it can leave.
                peer.tell("done")
            }
        }
    }

    /**
     * Bob publishes a one-time invite; Alice opens its mesh://invite/ link: Bob becomes her contact and her first
     * message reaches him, authorised by the claim receipt. A malformed link and a cancelled invite show their toasts.
     */
    @Test
    fun claimInviteLink() {
        val bob = "bob" + (System.nanoTime() % 100000)
        Peer(BobPeer::class, "peer.username" to bob).use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val bobPub = peer.await("ready")
                // Bob shows an invite only when told "invite"; he answers first with the copied
                // link, then with the cancelled one.
                peer.tell("invite")
                val link = peer.await("invite")
                val cancelled = peer.await("cancelled")
                // Hands the URI to the running activity as a VIEW intent through onNewIntent, the
                // path used when a link reaches an activity that is already running.
                fun open(uri: String) = scenario.onActivity {
                    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                }
                open(link)
                // A valid invite lands in the chat with Bob, whose message input is waited for.
                compose.waitForTag("message_input")
                Harness.waitUntil(what = "contact named") { container.keyStore.loadContacts().any { it.identityPubKey == bobPub && it.displayName == "@$bob" } }
                // A pending claim receipt for Bob exists until the first message goes out.
                assertNotNull(container.inviteManager.peekPending(bobPub))
                compose.send("hello from the invite")
                peer.await("got")
                // Once Bob has reported the message, the pending entry for his key is gone.
                assertNull(container.inviteManager.peekPending(bobPub))

                // An invite link whose payload cannot be parsed must give the invalid-link toast.
                open("mesh://invite/not-an-invite")
                Harness.waitUntil(what = "invalid link toast") { ShadowToast.getTextOfLatestToast() == str(R.string.toast_invalid_link) }
                // The cancelled invite is refused and shows the expired-link toast instead.
                open(cancelled)
                Harness.waitUntil(what = "unknown invite toast") { ShadowToast.getTextOfLatestToast() == str(R.string.toast_link_expired) }
                peer.tell("done")
                peer.finish()
            }
        }
    }

    /** Without a relay connection the lookup is not attempted: the dialog says so. */
    @Test
    fun addContactWhileOfflineSaysNotConnected() {
        // Before launch, the app is given only this relay URL, which the test treats as
        // unreachable, so the lookup reports not-connected rather than not-found.
        Harness.app.container.keyStore.saveRelayUrls(listOf("ws://127.0.0.1:1/ws"))
        compose.launchOnboarded("Alice", null).use {
            compose.onNodeWithTag("chat_list_fab").performClick()
            compose.onNodeWithTag("fab_new_contact").performClick()
            compose.onNodeWithTag("add_contact_username").performTextInput("someone")
            compose.onNodeWithTag("add_contact_find").performClick()
            compose.waitFor(hasTestTag("add_contact_status").and(hasText(str(R.string.add_contact_not_connected))))
        }
    }

    /**
     * Bob shows and copies his contact link; Alice opens that mesh://contact/ link, then scans his QR code
     * with the camera (an unreadable photo first): each opens the add-contact dialog already looked up.
     */
    @Test
    fun addContactByLinkAndByQrScan() {
        val bob = "bob" + (System.nanoTime() % 100000)
        Peer(BobQrPeer::class, "peer.username" to bob).use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", null).use { scenario ->
                val bobPub = peer.await("ready")

                // Opens Bob's contact link as an incoming VIEW intent; the add dialog should come
                // up with the lookup already done.
                scenario.onActivity {
                    InstrumentationRegistry.getInstrumentation()
                        .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("mesh://contact/$bob")))
                }
                compose.waitForTag("add_contact_add")
                compose.onNodeWithTag("add_contact_add").performClick()
                Harness.waitUntil(what = "contact from link") { container.keyStore.loadContacts().any { it.identityPubKey == bobPub } }
                compose.waitForTag("message_input")
                // Removes Bob again so the QR path must add him anew; otherwise the later wait for
                // his contact would pass at once.
                container.keyStore.removeContact(bobPub)
                // Leaves the chat the link opened and returns to the chat list, where the menu is.
                compose.onNodeWithTag("chat_back").performClick()

                // Grants CAMERA before scanning, since each scan below expects the scan button to
                // have started an activity for result.
                shadowOf(Harness.app).grantPermissions(Manifest.permission.CAMERA)
                // Each scan answers that activity with RESULT_OK and the photo in the "data"
                // extra.
                fun scan(photo: Bitmap) {
                    compose.waitForTag("scan_qr_button")
                    compose.onNodeWithTag("scan_qr_button").performClick()
                    scenario.onActivity { activity ->
                        val camera = shadowOf(activity).nextStartedActivityForResult
                        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
                    }
                }
                compose.onNodeWithTag("chat_list_menu").performClick()
                compose.onNodeWithTag("menu_scan_qr").performClick()
                // A plain white bitmap holds no code, so the screen must show its unrecognized
                // state.
                scan(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
                compose.waitForTag("scan_qr_unrecognized")
                // A second scan, now of a real QR code of the contact link, must open the add
                // dialog.
                scan(qrImage("mesh://contact/$bob"))
                compose.waitForTag("add_contact_add")
                compose.onNodeWithTag("add_contact_add").performClick()
                Harness.waitUntil(what = "contact from QR") { container.keyStore.loadContacts().any { it.identityPubKey == bobPub } }
                peer.tell("done")
                peer.finish()
            }
        }
    }

    /**
     * Contact profile of a contact with a conversation: mute, block (signed revocation, messages deleted, the relay
     * refuses her next message), unblock from settings (her next message arrives), delete the contact.
     */
    @Test
    fun profileMuteBlockUnblockDelete() {
        // Alice gets a username here; the peer receives it as peer.alice, and relayCaughtUp looks
        // it up.
        val alice = "alice" + (System.nanoTime() % 100000)
        val carolName = "carol" + (System.nanoTime() % 100000)
        Peer(SenderPeer::class, "peer.username" to carolName, "peer.alice" to alice).use { peer ->
            val container = Harness.useRelay()
            compose.launchOnboarded("Alice", alice).use {
                val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
                // Carol's encoded key serves as the conversation peer and inside the contact_row_
                // and settings_unblock_ tags.
                val carol = peer.await("ready")
                compose.addContactByUsername(carolName)
                compose.waitForTag("message_input")
                compose.onNodeWithTag("chat_back").performClick()
                // The peer is told to go only after Alice has added Carol.
                peer.tell("go")
                // Each message is a tell/await pair, so Carol has reported sending before Alice
                // starts waiting.
                fun carolSays(text: String) { peer.tell("msg $text"); peer.await("sent") }
                // The plaintexts of Alice's conversation with Carol, read once through io.
                fun received() = io { container.messageDao.findConversationOnce(me, carol) }.map { it.plaintext }
                // A lookup answered on Alice's connection: the relay has applied the (un)publish sent on it before.
                fun relayCaughtUp() = assertEquals(true, io { container.checkUsernameOwnership(alice) })
                carolSays("hi from carol")
                Harness.waitUntil(what = "message") { "hi from carol" in received() }

                fun openProfile() {
                    compose.waitForTag("filter_contacts")
                    compose.onNodeWithTag("filter_contacts").performClick()
                    compose.waitForTag("contact_row_$carol")
                    compose.onNodeWithContentDescription(str(R.string.cd_contact_info)).performClick()
                    compose.waitForTag("contact_mute_switch")
                }
                openProfile()
                compose.onNodeWithTag("contact_mute_switch").performClick()
                // Asserted without polling, right after the switch is clicked.
                assertTrue(container.muteStore.isContactMuted(carol))

                // Blocking must record a revocation and delete the conversation; both are polled
                // below.
                compose.onNodeWithText("Block").performClick()
                Harness.waitUntil(what = "revocation") { io { container.revocationStore.isBlocked(me, carol) } }
                // Exactly one revocation exists for Alice, the one for Carol.
                val revocation = io { container.revocationStore.loadAll(me) }.single()
                val myKey = IdentityKey.decodePublicKey(me)
                // The signature is over revokeInput(carol) under Alice's key, and it must fail
                // over Alice's own key, so it binds the revoked key.
                assertTrue(IdentityKey.verify(myKey, Canonical.revokeInput(carol), revocation.signature))
                assertFalse(IdentityKey.verify(myKey, Canonical.revokeInput(me), revocation.signature))
                Harness.waitUntil(what = "messages deleted") { received().isEmpty() }
                // Confirms that the relay holds the block before Carol sends, so the final check
                // sees the relay refusing her message.
                relayCaughtUp()
                carolSays("while blocked")

                compose.waitForTag("chat_list_settings")
                compose.onNodeWithTag("chat_list_settings").performClick()
                compose.waitForTag("settings_unblock_$carol")
                // The unblock row may lie below the visible part of settings, so it is scrolled to
                // before the click.
                compose.onNodeWithTag("settings_unblock_$carol").performScrollTo().performClick()
                Harness.waitUntil(what = "unblocked") { !io { container.revocationStore.isBlocked(me, carol) } }
                // As before, the relay must hold the unblock before Carol's next send.
                relayCaughtUp()
                compose.onNodeWithTag("nav_back").performClick()
                // The relay refused the message sent while blocked; the one after unblocking arrives.
                carolSays("after unblock")
                Harness.waitUntil(what = "message after unblock") { "after unblock" in received() }
                // Exactly one message remains: "hi from carol" went with the block, and "while
                // blocked" never arrived.
                assertEquals(listOf("after unblock"), received())

                openProfile()
                compose.onNodeWithTag("contact_delete_button").performClick()
                // Confirms in the dialog; the test then waits until the key store no longer holds
                // Carol.
                compose.onNodeWithText("Delete").performClick()
                Harness.waitUntil(what = "contact deleted") { container.keyStore.loadContacts().none { it.identityPubKey == carol } }
            }
        }
    }

    /** First messages from strangers wait in the Requests tab (not in the chats); decline drops them, block revokes. */
    @Test
    fun messageRequestsDeclineAndBlock() {
        val container = Harness.useRelay()
        compose.launchOnboarded("Alice", null).use {
            val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
            // Fresh keys that are not contacts, so their messages are strangers' requests.
            val dan = IdentityKey.generate().encodedPublicKey()
            val eve = IdentityKey.generate().encodedPublicKey()
            io {
                // Inserted straight into the DAO as request messages, without going through the
                // relay.
                container.messageDao.insert(MessageEntity("d1", dan, me, "hello from dan", 1L, false, isRequest = true, receivedAt = 1000L))
                container.messageDao.insert(MessageEntity("e1", eve, me, "buy now", 2L, false, isRequest = true, receivedAt = 2000L))
            }
            // Some node must read 2, matching the two pending requests, before the tab is opened.
            compose.waitFor(hasText("2"))
            // A request's text must not appear in the chats list.
            assertTrue(compose.onAllNodes(hasText("hello from dan")).fetchSemanticsNodes().isEmpty())
            compose.onNodeWithTag("tab_requests").performClick()
            compose.waitForTag("request_row_$dan")
            compose.waitForTag("request_row_$eve")

            // Every row has its own request_decline button, so the match is narrowed to the one
            // inside Dan's row.
            compose.onNode(hasTestTag("request_decline").and(androidx.compose.ui.test.hasAnyAncestor(hasTestTag("request_row_$dan")))).performClick()
            // Declining removes Dan's messages; only Eve is blocked below.
            Harness.waitUntil(what = "declined") { io { container.messageDao.findConversationOnce(me, dan) }.isEmpty() }
            compose.onNode(hasTestTag("request_block").and(androidx.compose.ui.test.hasAnyAncestor(hasTestTag("request_row_$eve")))).performClick()
            // Blocking must both record a revocation for Eve and delete her request messages.
            Harness.waitUntil(what = "blocked") { io { container.revocationStore.isBlocked(me, eve) } }
            Harness.waitUntil(what = "request messages deleted") { io { container.messageDao.findConversationOnce(me, eve) }.isEmpty() }
            // With both requests handled, the tab shows its empty text.
            compose.waitForText(str(R.string.requests_empty))
        }
    }
}

/** Rules the contact jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ContactRulesTest {

    /** Both sides compute the same number (each from its own point of view); a different key gives another. */
    @Test
    fun safetyNumberIsSymmetric() {
        val aliceEd = IdentityKey.generate()
        val bobEd = IdentityKey.generate()
        val aliceSig = SignalIdentity.generate().identityKeyPair.publicKey
        val bobSig = SignalIdentity.generate().identityKeyPair.publicKey
        // Three name pairs: no name for Alice, a name on both sides, and no names at all; each
        // must still give the same number on both sides.
        for ((aliceName, bobName) in listOf(null to "bob_1", "alice" to "bob_1", null to null)) {
            val atAlice = SafetyNumber.compute(aliceName, aliceEd.publicKeyBytes, aliceSig, bobName, bobEd.publicKeyBytes, bobSig)
            // The same inputs with the sides swapped, as Bob's device would pass them.
            val atBob = SafetyNumber.compute(bobName, bobEd.publicKeyBytes, bobSig, aliceName, aliceEd.publicKeyBytes, aliceSig)
            assertEquals(atAlice, atBob)
            // The number is exactly 60 decimal digits.
            assertTrue(atAlice.matches(Regex("\\d{60}")))
        }
        // Changing only Bob's Signal identity key must change the number, so that key is bound
        // into it.
        val otherBobSig = SignalIdentity.generate().identityKeyPair.publicKey
        assertNotEquals(
            SafetyNumber.compute(null, aliceEd.publicKeyBytes, aliceSig, "bob_1", bobEd.publicKeyBytes, bobSig),
            SafetyNumber.compute(null, aliceEd.publicKeyBytes, aliceSig, "bob_1", bobEd.publicKeyBytes, otherBobSig),
        )
    }

    @Test
    fun contactLinkParsing() {
        assertEquals("mesh://contact/bob_1", ContactInvite.build("@Bob_1"))
        assertEquals("bob_1", ContactInvite.parse("mesh://contact/bob_1"))
        // parse ignores the case of scheme and host, decodes %5F to an underscore, drops the query
        // and lowercases.
        assertEquals("bob_1", ContactInvite.parse("MESH://CONTACT/Bob%5F1?x=1"))
        // A bare username with spaces and an @ parses too.
        assertEquals("bob_1", ContactInvite.parse("  @Bob_1 "))
        // Refused: a two-letter name, a hyphen, a broken percent escape, and an invite link with
        // two path parts.
        assertNull(ContactInvite.parse("mesh://contact/bo"))
        assertNull(ContactInvite.parse("mesh://contact/bob-1"))
        assertNull(ContactInvite.parse("mesh://contact/bob%2"))
        assertNull(ContactInvite.parse("mesh://invite/abc/def"))
        // 21 characters are refused and 20 accepted, so 20 is the upper length limit.
        assertNull(ContactInvite.parse("a".repeat(21)))
        assertEquals(20, ContactInvite.parse("a".repeat(20))!!.length)
    }

    /** The revocation signature covers the revoked key and verifies only against the revoker's key. */
    @Test
    fun revocationSignature() {
        val owner = IdentityKey.generate()
        val contact = IdentityKey.generate().encodedPublicKey()
        // The owner signs the canonical revoke input for the contact's key.
        val sig = owner.sign(Canonical.revokeInput(contact))
        assertTrue(IdentityKey.verify(owner.publicKeyBytes, Canonical.revokeInput(contact), sig))
        // Another key, the owner's own key as subject, and an accept input must each fail.
        assertFalse(IdentityKey.verify(IdentityKey.generate().publicKeyBytes, Canonical.revokeInput(contact), sig))
        assertFalse(IdentityKey.verify(owner.publicKeyBytes, Canonical.revokeInput(owner.encodedPublicKey()), sig))
        assertFalse(IdentityKey.verify(owner.publicKeyBytes, Canonical.acceptInput(contact, 0), sig))
        // The input is 38 bytes, and its first 32 are the contact key decoded from base64url.
        assertEquals(38, Canonical.revokeInput(contact).size)
        assertEquals(Base64.getUrlDecoder().decode(contact).toList(), Canonical.revokeInput(contact).take(32))
    }
}
