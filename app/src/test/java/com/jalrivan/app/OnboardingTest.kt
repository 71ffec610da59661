/*
 * Robolectric tests of onboarding: creating an identity whose seed phrase is shown and confirmed,
 * restoring one from a phrase, claiming an @username, re-announcing the identity to the relay on
 * reconnect, and the seed phrase rules. SeedOwnerPeer is started through Peer with a
 * "peer.username" property. It onboards under that name and reports its phrase and identity public
 * key over PeerLink under the keys "seed" and "pub", which the tests await. Each test gets its
 * container from Harness.useRelay and checks what the key store and the relay hold after driving
 * the UI by test tags.
 */
package com.jalrivan.app

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.jalrivan.app.crypto.KeyDerivation
import com.jalrivan.app.crypto.SeedPhrase
import com.jalrivan.app.network.RelayEvent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/** Device of a user who already has an identity: onboards (its own seed) and reports its seed phrase. */
@RunWith(RobolectricTestRunner::class)
class SeedOwnerPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        compose.launchOnboarded("Dora", System.getProperty("peer.username")).use {
            val id = container.keyStore.loadIdentity()!!
            // The phrase travels as one space-joined string; restoreFromSeedPhrase splits it on
            // single spaces and also types the whole string back into the seed field.
            PeerLink.say("seed", SeedPhrase.fromEntropy(container.keyStore.loadSeedEntropy()!!).joinToString(" "))
            PeerLink.say("pub", id.identityKey.encodedPublicKey())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = appComposeRule()

    private fun typeUsername(name: String) {
        compose.onNodeWithTag("username_input").performTextClearance()
        compose.onNodeWithTag("username_input").performTextInput(name)
    }

    /** New identity: seed shown and confirmed; a rule-breaking and a taken @username are refused, a free one registers. */
    @Test
    fun createIdentityShowSeedAndRegisterUsername() {
        // The nanoTime suffix, e.g. "bob12345", makes a clash with names the relay kept from
        // earlier runs unlikely; the two prefixes keep `taken` and `alice` apart even when the
        // suffixes match.
        val taken = "bob" + (System.nanoTime() % 100000)
        val alice = "alice" + (System.nanoTime() % 100000)
        // The peer registers `taken` itself, so this device's later attempt to claim it must be
        // refused.
        Peer(SeedOwnerPeer::class, "peer.username" to taken).use { peer ->
            val container = Harness.useRelay()
            ActivityScenario.launch(MainActivity::class.java).use {
                Harness.runStartedServices()
                compose.waitForTag("onboarding_display_name")
                compose.onNodeWithTag("onboarding_display_name").performTextInput("Alice")
                compose.onNodeWithTag("onboarding_submit").performClick()
                compose.waitForTag("seed_confirm")
                // The words shown are the phrase of the entropy the keys were derived from.
                val words = SeedPhrase.fromEntropy(container.keyStore.loadSeedEntropy()!!)
                // Each word must appear as its own text node, numbered from 1, e.g. "1. word".
                words.forEachIndexed { i, w -> compose.onNodeWithText("${i + 1}. $w").assertExists() }
                // The key is derived again from the displayed words, not the stored entropy, so
                // the phrase shown must round-trip to the same identity key.
                assertEquals(
                    KeyDerivation.deriveFromSeed(SeedPhrase.toEntropy(words)!!).identityKey.encodedPublicKey(),
                    container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey(),
                )
                compose.onNodeWithTag("seed_confirm").performClick()

                compose.waitForTag("username_input")
                // The hyphen breaks the username rule, so the rule error text must appear.
                typeUsername("a-b")
                compose.waitForText(str(R.string.username_rule_error))
                // The peer reports "pub" only inside its launchOnboarded block, after onboarding
                // under `taken`, so that name is already held when this device tries it.
                peer.await("pub")
                typeUsername(taken)
                // The button label contains the name, so it only matches once the typed name is
                // reflected, and the click waits until the button is enabled.
                compose.clickWhenEnabled(str(R.string.register_username, taken))
                compose.waitForText("Username @$taken is taken", 60_000)
                typeUsername(alice)
                compose.clickWhenEnabled(str(R.string.register_username, alice))
                compose.waitForTag("chat_list_fab", 60_000)
                assertEquals(alice, container.keyStore.loadUsername())
                // Ownership is checked against the relay, not just the local key store.
                assertEquals(true, runBlocking { container.checkUsernameOwnership(alice) })
            }
        }
    }

    /** Restore from the seed of an existing identity: a wrong phrase is refused, the right one gives the same keys. */
    @Test
    fun restoreFromSeedPhrase() {
        val name = "dora" + (System.nanoTime() % 100000)
        // The peer is closed by `use` before this device launches, so its seed and key are read
        // out first and finish() is called inside.
        val (seed, pub) = Peer(SeedOwnerPeer::class, "peer.username" to name).use { peer ->
            (peer.await("seed") to peer.await("pub")).also { peer.finish() }
        }
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java).use {
            Harness.runStartedServices()
            compose.waitForTag("onboarding_display_name")
            compose.onNodeWithTag("onboarding_display_name").performTextInput("Dora")
            compose.onNodeWithTag("onboarding_restore_toggle").performClick()
            val words = seed.split(" ")
            // Last word swapped for another list word whose checksum no longer holds.
            val wrong = listOf("zoo", "abandon", "ability", "able", "about").map { words.dropLast(1) + it }
                .first { SeedPhrase.toEntropy(it) == null }
            compose.onNodeWithTag("onboarding_seed_input").performTextInput(wrong.joinToString(" "))
            compose.onNodeWithTag("onboarding_submit").performClick()
            compose.waitForText("Invalid seed phrase")
            // A refused phrase must leave no identity stored.
            assertFalse(container.keyStore.hasIdentity())

            compose.onNodeWithTag("onboarding_seed_input").performTextClearance()
            compose.onNodeWithTag("onboarding_seed_input").performTextInput(seed)
            compose.onNodeWithTag("onboarding_submit").performClick()
            compose.waitForTag("username_input")
            // Equal public keys show that restoring derives the same identity as the peer's
            // original device.
            assertEquals(pub, container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey())
            // The restored key owns its old name again.
            typeUsername(name)
            compose.clickWhenEnabled(str(R.string.register_username, name))
            compose.waitForTag("chat_list_fab", 60_000)
            assertEquals(name, container.keyStore.loadUsername())
        }
    }

    /**
     * On every connect the identity is announced again: after the relay lost the account, a reconnect
     * re-registers the @username and republishes the device's prekeys.
     */
    @Test
    fun identityReannouncedOnConnect() {
        val name = "erin" + (System.nanoTime() % 100000)
        val container = Harness.useRelay()
        compose.launchOnboarded("Erin", name).use {
            val id = container.keyStore.loadIdentity()!!
            val pub = id.identityKey.encodedPublicKey()
            // The relay client built for this identity runs the prekey queries and the account
            // deletion below.
            val relay = container.coreRelay(id)
            fun bundle() = runBlocking(Dispatchers.IO) {
                // Each bundle query gives up after 10 s instead of hanging the test.
                withTimeout(10_000) {
                    // UNDISPATCHED starts collecting events before fetchPreKeyBundle is sent, so a
                    // fast reply is not missed; first() then returns the first bundle event.
                    val ev = async(start = CoroutineStart.UNDISPATCHED) { relay.events.first { it is RelayEvent.PreKeyBundleReceived } }
                    relay.fetchPreKeyBundle(pub)
                    (ev.await() as RelayEvent.PreKeyBundleReceived).response
                }
            }
            fun prekeysFound(): Boolean = bundle().found
            // Prekeys are published after onboarding, so the lookup is polled until the relay
            // reports a bundle.
            Harness.waitUntil(what = "prekeys published") { prekeysFound() }
            // The published records hold the device's public keys, never its private ones.
            val published = bundle()
            // The blobs are parsed as libsignal records, and their ids select the matching local
            // keys for comparison.
            val signed = SignedPreKeyRecord(published.signedPreKey!!.blob)
            val oneTime = PreKeyRecord(published.oneTimePreKey!!.blob)
            runBlocking(Dispatchers.IO) {
                val stores = container.signalStores
                val localSigned = stores.signedPreKeys.loadSignedPreKey(signed.id).keyPair
                val localOneTime = stores.preKeys.loadPreKey(oneTime.id).keyPair
                assertArrayEquals(localSigned.publicKey.serialize(), signed.keyPair.publicKey.serialize())
                assertFalse(localSigned.privateKey.serialize().contentEquals(signed.keyPair.privateKey.serialize()))
                assertArrayEquals(localOneTime.publicKey.serialize(), oneTime.keyPair.publicKey.serialize())
                assertFalse(localOneTime.privateKey.serialize().contentEquals(oneTime.keyPair.privateKey.serialize()))
            }

            // The relay should then drop both the username and the prekeys, and the wait below
            // checks both.
            relay.deleteAccount()
            Harness.waitUntil(what = "relay forgot the account") { runBlocking { container.checkUsernameOwnership(name) } == false && !prekeysFound() }
            relay.disconnect()
            // connect() is run blocking on IO; the re-announce it triggers is what the next waits
            // observe.
            runBlocking(Dispatchers.IO) { relay.connect() }
            // Re-registration and republishing each get up to 30 s.
            Harness.waitUntil(30_000, "username re-registered") { runBlocking { container.checkUsernameOwnership(name) } == true }
            Harness.waitUntil(30_000, "prekeys republished") { prekeysFound() }
        }
    }

    /** BIP-39 rules: a known vector both ways, a broken checksum and an unknown word are refused. */
    @Test
    fun seedPhraseChecksumAndWords() {
        // SeedPhrase is initialised with the application before any conversion in this test.
        SeedPhrase.init(Harness.app)
        val zero = ByteArray(16)
        val words = SeedPhrase.fromEntropy(zero)
        assertEquals(List(11) { "abandon" } + "about", words)
        assertArrayEquals(zero, SeedPhrase.toEntropy(words))
        assertNull(SeedPhrase.toEntropy(List(12) { "abandon" }))
        assertNull(SeedPhrase.toEntropy(words.dropLast(1) + "notaword"))
        // Dropping a word leaves eleven, a length the phrase rules do not accept.
        assertNull(SeedPhrase.toEntropy(words.drop(1)))
        val fresh = SeedPhrase.generate()
        // A freshly generated phrase must pass the same validation used for typed ones.
        assertTrue(SeedPhrase.validate(fresh))
    }
}
