package com.jalrivan.app

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Bob's side: onboards with a @username and reports his public key. */
@RunWith(RobolectricTestRunner::class)
class BobPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java).use {
            Harness.runStartedServices()
            compose.onboard("Bob", System.getProperty("peer.username"))
            PeerLink.say("ready", container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            PeerLink.heard()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun addContactByUsername() {
        val bob = "bob" + (System.nanoTime() % 100000)
        Peer(BobPeer::class, "peer.username" to bob).use { peer ->
            val container = Harness.useRelay()
            ActivityScenario.launch(MainActivity::class.java).use {
                Harness.runStartedServices()
                compose.onboard("Alice", null)
                val bobPub = peer.await("ready")
                compose.onNodeWithTag("chat_list_fab").performClick()
                compose.onNodeWithTag("fab_new_contact").performClick()
                compose.onNodeWithTag("add_contact_username").performTextInput(bob)
                compose.onNodeWithTag("add_contact_find").performClick()
                compose.waitForTag("add_contact_add")
                compose.onNodeWithTag("add_contact_add").performClick()
                Harness.waitUntil(what = "contact saved") { container.keyStore.loadContacts().any { it.identityPubKey == bobPub } }
                assertEquals("@$bob", container.keyStore.loadContacts().first { it.identityPubKey == bobPub }.displayName)
                peer.tell("done")
            }
        }
    }
}
