/*
 * Robolectric UI tests of the settings screen, each starting from a freshly onboarded account
 * reached through openSettings or the same launch steps written inline. They drive the Compose
 * tree by test tags and resource strings, then check effects beyond the screen: the "phase4"
 * shared preferences, the key store, message DAO and revocation store of the container that
 * Harness.useRelay returns, and username ownership as the relay reports it. Every test uses the
 * same launch order: Harness.useRelay, then the activity launch, then Harness.runStartedServices,
 * then onboarding.
 */
package com.jalrivan.app

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.jalrivan.app.crypto.IdentityKey
import com.jalrivan.app.db.MessageEntity
import com.jalrivan.app.model.Contact
import com.jalrivan.app.signal.SignalIdentity
import com.jalrivan.app.ui.countPreKeys
import com.jalrivan.app.ui.theme.ThemeManager
import com.jalrivan.app.util.LocaleManager
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = appComposeRule()

    /**
     * Returns the container so a test can seed or read the stores behind the screen it drives.
     * Onboarding passes null as the second argument; deleteProfile passes a username there, so
     * this account starts with no username, which claimUsernameLater depends on.
     */
    private fun openSettings(): AppContainer {
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java)
        Harness.runStartedServices()
        compose.onboard("Alice", null)
        compose.onNodeWithTag("chat_list_settings").performClick()
        compose.waitForTag("settings_screen")
        return container
    }

    /**
     * Scrolls the node into view before clicking, so rows lower in the settings list can be
     * reached wherever they sit.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Theme (system/light/dark) and language (system/English/Russian, the activity restarts in it). */
    @Test
    fun themeAndLanguage() {
        openSettings()
        click("settings_theme")
        compose.onNodeWithText(str(R.string.theme_dark)).performClick()
        // Checks the live theme value and the persisted copy together, so a choice that updates
        // only one of them fails here.
        assertEquals("dark", ThemeManager.theme.value)
        assertEquals("dark", Harness.app.getSharedPreferences("phase4", Context.MODE_PRIVATE).getString("app_theme", null))

        click("settings_language")
        compose.onNodeWithText(str(R.string.lang_ru)).performClick()
        assertEquals("ru", LocaleManager.get(Harness.app))
        // Builds a context whose locale is Russian and looks up the expected strings through it,
        // so the check follows the resource files instead of fixed text. Waiting for the text
        // covers the activity restart.
        val ru = Harness.app.createConfigurationContext(Configuration().apply { setLocale(Locale.forLanguageTag("ru")) })
        compose.waitForText(ru.getString(R.string.settings_title))
        compose.waitForText(ru.getString(R.string.theme_dark))
    }

    /** The read-receipts switch is stored where the chat reads it; the diagnostics row shows the prekey pool. */
    @Test
    fun readReceiptsAndPrekeyCount() {
        val container = openSettings()
        val prefs = Harness.app.getSharedPreferences("phase4", Context.MODE_PRIVATE)
        // Passing true as the default makes a missing key count as on, so this asserts that
        // receipts start enabled before the click turns them off.
        assertTrue(prefs.getBoolean("send_read_receipts", true))
        click("settings_read_receipts")
        compose.onNodeWithTag("settings_read_receipts").assertIsOff()
        assertFalse(prefs.getBoolean("send_read_receipts", true))

        val count = countPreKeys(container)
        assertTrue(count > 0)
        compose.waitForText(count.toString())
        val texts = compose.screenTexts()
        // The value is expected as the text right after its label in screen order. For example,
        // with count 100 and texts [..., label, "100"], the label's index plus one points at
        // "100".
        assertEquals(count.toString(), texts[texts.indexOf(str(R.string.settings_prekeys)) + 1])

        // With receipts off, a chat that was opened and read loses its unread badge all the same.
        val me = container.keyStore.loadIdentity()!!.identityKey.encodedPublicKey()
        val carol = IdentityKey.generate().encodedPublicKey()
        container.keyStore.saveContact(Contact(displayName = "Carol", identityPubKey = carol, signalIdentityPub = SignalIdentity.generate().encodedIdentityPub))
        // The contact and message are written straight to storage, bypassing the relay, and
        // contactsVersion is incremented afterwards so anything observing it sees a change.
        io { container.messageDao.insert(MessageEntity("c1", carol, me, "hi from carol", 1L, false, receivedAt = 1000L)) }
        container.contactsVersion.value += 1
        compose.onNodeWithTag("nav_back").performClick()
        compose.waitForTag("unread_$carol")
        compose.onNodeWithTag("chat_row_$carol").performClick()
        compose.waitForText("hi from carol")
        compose.onNodeWithTag("chat_back").performClick()
        compose.waitForTag("chat_row_$carol")
        // Polls with useUnmergedTree because the badge tag may sit inside the row's merged
        // semantics, where the default lookup would not report it. An empty result means the badge
        // is gone.
        Harness.waitUntil(what = "badge cleared") { compose.onAllNodes(hasTestTag("unread_$carol"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }

    /** A blocked sender is listed under blocked users and can be unblocked there. */
    @Test
    fun unblockUser() {
        val container = Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java)
        Harness.runStartedServices()
        compose.onboard("Alice", null)
        val me = container.keyStore.loadIdentity()!!
        val spammer = IdentityKey.generate().encodedPublicKey()
        // Revoking the random key is what places it in the blocked list checked below, as the
        // later isBlocked poll confirms.
        runBlocking { revokeContactAndDeleteMessages(me, spammer, container) }
        compose.onNodeWithTag("chat_list_settings").performClick()
        compose.waitForTag("settings_unblock_$spammer")
        click("settings_unblock_$spammer")
        // Polls the revocation store instead of checking once, since the unblock can complete
        // after the click returns.
        Harness.waitUntil(what = "unblocked") { !runBlocking { container.revocationStore.isBlocked(me.identityKey.encodedPublicKey(), spammer) } }
        compose.waitForText(str(R.string.settings_none))
    }

    /** Username skipped at onboarding, claimed later from settings (registered with proof-of-work). */
    @Test
    fun claimUsernameLater() {
        // The suffix is nanoTime modulo 100000, up to five digits with leading zeros dropped. For
        // example, a nanoTime ending in 0042317 gives carl42317. This keeps repeated runs against
        // a relay that keeps its state from reusing one name.
        val name = "carl" + (System.nanoTime() % 100000)
        val container = openSettings()
        click("settings_set_username")
        compose.waitForTag("username_input")
        compose.onNodeWithTag("username_input").performTextInput(name)
        compose.clickWhenEnabled(str(R.string.register_username, name))
        // Registration includes proof-of-work, so the 60 000 ms wait leaves far more room than the
        // other waits.
        compose.waitForText("@$name", 60_000)
        assertEquals(name, container.keyStore.loadUsername())
        assertEquals(true, runBlocking { container.checkUsernameOwnership(name) })
    }

    /** Delete profile: local keys and data are wiped (after the relay is told), onboarding shows again and a new identity registers. */
    @Test
    fun deleteProfile() {
        val container = openSettings()
        val me = container.keyStore.loadIdentity()!!
        // A revocation record is created first so the emptiness check after deletion shows that
        // data was removed, not that none existed.
        runBlocking { revokeContactAndDeleteMessages(me, IdentityKey.generate().encodedPublicKey(), container) }
        click("settings_delete_profile")
        compose.onNodeWithTag("settings_delete_profile_confirm").performClick()
        compose.waitForTag("onboarding_display_name")
        assertFalse(container.keyStore.hasIdentity())
        assertTrue(runBlocking { container.revocationStore.loadAll(me.identityKey.encodedPublicKey()) }.isEmpty())
        // A new identity registers its @username: the connection signed in as the deleted one is gone.
        Harness.useRelay()
        compose.onboard("Alice2", "alice_anew")
        assertEquals(true, runBlocking { container.checkUsernameOwnership("alice_anew") })
    }
}
