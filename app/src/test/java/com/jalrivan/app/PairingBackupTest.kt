package com.jalrivan.app

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.jalrivan.app.crypto.BackupBlobCodec
import com.jalrivan.app.crypto.CrockfordBase32
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.crypto.KeyDerivation
import com.jalrivan.app.crypto.PairingAckCodec
import com.jalrivan.app.crypto.PairingProtocol
import com.jalrivan.app.model.Contact
import com.jalrivan.app.signal.SignalIdentity
import com.jalrivan.app.ui.PairingViewModel
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.bouncycastle.crypto.InvalidCipherTextException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A new device: links itself by the code it is told, reports what arrived, then waits to be revoked if asked. */
@RunWith(RobolectricTestRunner::class)
class PairTargetPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("onboarding_pair_device")
            compose.onNodeWithTag("onboarding_pair_device").performClick()
            compose.waitForTag("pairing_code_input")
            PeerLink.say("waiting", "-")
            compose.onNodeWithTag("pairing_code_input").performTextInput(PeerLink.heard())
            compose.onNodeWithText(str(R.string.pair_continue)).performClick()
            // Applying the payload clears the whole key store, this device's relay-URL setting with it (the app
            // would fall back to its built-in relay): the setting is entered again as soon as the identity is in, and only
            // then does the relay service start (its 5 s retry would otherwise connect to the built-in relay first).
            Harness.waitUntil(60_000, "identity received") { container.keyStore.hasIdentity() }
            Harness.useRelay()
            Harness.runStartedServices()
            compose.waitForTag("chat_list_fab", 60_000)
            val id = container.keyStore.loadIdentity()!!
            PeerLink.say("contacts", container.keyStore.loadContacts().joinToString(",") { it.displayName })
            PeerLink.say("username", container.keyStore.loadUsername() ?: "-")
            PeerLink.say("device", container.keyStore.deviceId())
            System.getProperty("group")?.let { gid ->
                // The source's group, fetched again from the relay once this device connects as the paired identity.
                compose.onNodeWithTag("chat_list_menu").performClick()
                compose.waitForTag("menu_groups")
                compose.onNodeWithTag("menu_groups").performClick()
                compose.waitForTag("group_row_$gid", 60_000)
                PeerLink.say("group", gid)
            }
            // On connect with the received identity the device lists itself; the source may then remove it.
            val pub = id.identityKey.encodedPublicKey()
            Harness.waitUntil(60_000, "listed") {
                runBlocking { container.newDeviceListManager(container.coreRelay(id)).devicesFor(pub) }
                    .contains(container.keyStore.deviceId())
            }
            PeerLink.say("paired", id.identityKey.encodedPublicKey())
            if (System.getProperty("expect.revoke") != null) {
                Harness.waitUntil(120_000, "device_revoked wipe") { !container.keyStore.hasIdentity() }
                PeerLink.say("wiped", "-")
            }
        }
    }
}

/** The old install: onboards, gets a contact, and lets the app back up on pause; reports the seed phrase. */
@RunWith(RobolectricTestRunner::class)
class BackupOwnerPeer {
    @get:Rule val compose = appComposeRule()

    @Test
    fun run() {
        val container = Harness.useRelay()
        // The system creates the manifest's startup provider on a device (ProcessLifecycleOwner, whose pause starts
        // the backup); Robolectric does not. Once per JVM, as the peer is.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalrivan.app.androidx-startup")
        compose.launchOnboarded("Alice", null).use { scenario ->
            container.keyStore.saveContact(Contact("Carol", System.getProperty("carol.pub"), System.getProperty("carol.signal")))
            assertTrue(container.backupManager.dirtyForTest())
            scenario.moveToState(Lifecycle.State.CREATED)
            // Well inside the 30 s debounce: the upload comes from the pause.
            Harness.waitUntil(20_000, "backup uploaded on pause") { !container.backupManager.dirtyForTest() }
            PeerLink.say("seed", com.jalrivan.app.crypto.SeedPhrase.fromEntropy(container.keyStore.loadSeedEntropy()!!).joinToString(" "))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class PairingBackupTest {
    @get:Rule val compose = appComposeRule()

    private val carol = IdentityKey.generate().encodedPublicKey()
    private val carolSignal = SignalIdentity.generate().encodedIdentityPub

    /** Onboards Alice with a contact and shows the pairing code from settings; returns the code as shown. */
    private fun showPairingCode(): Pair<AppContainer, String> {
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java)
        Harness.runStartedServices()
        compose.onboard("Alice", null)
        container.keyStore.saveContact(Contact("Carol", carol, carolSignal))
        compose.onNodeWithTag("chat_list_settings").performClick()
        compose.waitForTag("settings_pair_device")
        compose.onNodeWithTag("settings_pair_device").performScrollTo().performClick()
        compose.waitForTag("pairing_code_text")
        val code = compose.onNodeWithTag("pairing_code_text").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
        return container to code
    }

    private fun advanceMainClock(seconds: Int) = repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Source shows the code, the target enters it and gets identity, contacts and groups; kept, the source wipes itself after 5 minutes. */
    @Test
    fun pairNewDeviceThenSourceWipes() {
        val (container, code) = showPairingCode()
        val alicePub = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
        val gid = offMain { container.newGroupOrchestrator(container.coreRelay(container.keyStore.loadIdentity()!!)).create("Crew", emptyList()) }
        Peer(PairTargetPeer::class, "group" to gid).use { peer ->
            peer.await("waiting")
            peer.tell(code)
            assertEquals("Carol", peer.await("contacts"))
            assertEquals(gid, peer.await("group"))
            assertEquals(alicePub, peer.await("paired"))
            peer.finish()
        }
        compose.waitForTag("pair_countdown_keep")
        compose.onNodeWithTag("pair_countdown_keep").performClick()
        advanceMainClock(70)
        assertTrue(container.keyStore.hasIdentity())
        advanceMainClock(300)
        compose.waitForTag("onboarding_display_name")
        assertFalse(container.keyStore.hasIdentity())
    }

    /** Linked devices: the paired device is listed and removed; told by the relay, it wipes itself. */
    @Test
    fun removeLinkedDevice() {
        val (container, code) = showPairingCode()
        Peer(PairTargetPeer::class, "expect.revoke" to "1").use { peer ->
            peer.await("waiting")
            peer.tell(code)
            val device = peer.await("device")
            peer.await("paired")
            compose.waitForTag("pair_countdown_keep")
            // Reopen the app on the chat list (the countdown leaves with the closed activity).
            ActivityScenario.launch(MainActivity::class.java)
            compose.waitForTag("chat_list_settings")
            compose.onNodeWithTag("chat_list_settings").performClick()
            compose.waitForTag("settings_remove_device_$device", 30_000)
            compose.onNodeWithTag("settings_remove_device_$device").performScrollTo().performClick()
            compose.onNodeWithTag("settings_remove_device_confirm").performClick()
            peer.await("wiped")
            peer.finish()
        }
        assertTrue(container.keyStore.hasIdentity())
    }

    /** A wrong code is refused: malformed locally, unknown at the relay. */
    @Test
    fun wrongPairingCode() {
        Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java)
        Harness.runStartedServices()
        compose.waitForTag("onboarding_pair_device")
        compose.onNodeWithTag("onboarding_pair_device").performClick()
        compose.waitForTag("pairing_code_input")
        compose.onNodeWithTag("pairing_code_input").performTextInput(PairingViewModel.formatCode(PairingViewModel.generateSourceCode()))
        compose.onNodeWithText(str(R.string.pair_continue)).performClick()
        compose.waitForText(str(R.string.err_pair_not_found))
    }

    /** Automatic encrypted backup on the old install, restored after onboarding with the same seed on a new one. */
    @Test
    fun backupRestoredOnNewInstall() {
        val seed = Peer(BackupOwnerPeer::class, "carol.pub" to carol, "carol.signal" to carolSignal).use { peer ->
            peer.await("seed").also { peer.finish() }
        }
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java)
        Harness.runStartedServices()
        compose.waitForTag("onboarding_display_name")
        compose.onNodeWithTag("onboarding_display_name").performTextInput("Alice")
        compose.onNodeWithTag("onboarding_restore_toggle").performClick()
        compose.onNodeWithTag("onboarding_seed_input").performTextInput(seed)
        compose.onNodeWithTag("onboarding_submit").performClick()
        compose.waitForTag("username_input")
        compose.onNodeWithText(str(R.string.skip)).performClick()
        compose.waitForTag("chat_list_fab", 60_000)
        Harness.waitUntil(what = "contacts restored") { container.keyStore.loadContacts().any { it.identityPubKey == carol } }
        compose.onNodeWithTag("filter_contacts").performClick()
        compose.waitForTag("contact_row_$carol")
    }

    /** Pairing code: both sides derive the same session id and channel key from any spelling; another code cannot decrypt. */
    @Test
    fun pairingCodeDerivation() {
        val code = PairingViewModel.generateSourceCode()
        assertTrue(CrockfordBase32.isValid(code))
        val typed = PairingViewModel.formatCode(code).lowercase()
        assertEquals(code, CrockfordBase32.normalize(typed))
        assertThrows(IllegalArgumentException::class.java) { CrockfordBase32.normalize("ABCD-EFGH-JKMU") }
        assertThrows(IllegalArgumentException::class.java) { CrockfordBase32.normalize("ABCD-EFGH-JKM") }
        val sid = PairingProtocol.sessionId(code)
        assertTrue(sid.matches(Regex("^[0-9a-f]{32}$")))
        assertEquals(sid, PairingProtocol.sessionId(CrockfordBase32.normalize(typed)))

        val (nonce, ct) = PairingProtocol.encrypt(PairingProtocol.channelKey(code), "payload".toByteArray())
        assertEquals("payload", String(PairingProtocol.decrypt(PairingProtocol.channelKey(CrockfordBase32.normalize(typed)), nonce, ct)))
        val other = PairingViewModel.generateSourceCode()
        assertThrows(InvalidCipherTextException::class.java) { PairingProtocol.decrypt(PairingProtocol.channelKey(other), nonce, ct) }

        val target = IdentityKey.generate()
        val ack = PairingAckCodec.sign(target, sid, 1_700_000_000)
        assertTrue(PairingAckCodec.verify(target.publicKeyBytes, sid, ack.timestamp, ack.signatureB64))
        assertFalse(PairingAckCodec.verify(target.publicKeyBytes, PairingProtocol.sessionId(other), ack.timestamp, ack.signatureB64))
        assertFalse(PairingAckCodec.verify(IdentityKey.generate().publicKeyBytes, sid, ack.timestamp, ack.signatureB64))
    }

    /** Backup blob: round trip under the seed's key; a flipped byte, another owner or another seed is refused. */
    @Test
    fun backupEncryptionRoundTripAndTamper() {
        val seed = ByteArray(16) { it.toByte() }
        val key = KeyDerivation.deriveBackupKey(seed)
        val owner = IdentityKey.generate().publicKeyBytes
        val plain = "{\"ts_ms\":1,\"owner_pub_b64\":\"x\"}".repeat(20).toByteArray()
        val blob = BackupBlobCodec.encrypt(key, owner, plain)
        assertArrayEquals(plain, BackupBlobCodec.decrypt(key, owner, blob))
        for (i in listOf(0, 5, blob.size / 2, blob.size - 1)) {
            val tampered = blob.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertNull(BackupBlobCodec.decrypt(key, owner, tampered))
        }
        assertNull(BackupBlobCodec.decrypt(key, IdentityKey.generate().publicKeyBytes, blob))
        assertNull(BackupBlobCodec.decrypt(KeyDerivation.deriveBackupKey(ByteArray(16)), owner, blob))
        assertNull(BackupBlobCodec.decrypt(key, owner, blob.copyOf(20)))
    }
}
