package com.jalrivan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrivan.stubs.keystore.AndroidKeyStoreProvider
import com.jalrivan.stubs.relay.RelayServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.reflect.KClass

/** Installs the Android Keystore stand-in inside each Robolectric sandbox, before the Application is created. */
class KeystoreStandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
        // The app's database is a process-wide singleton: drop the previous test's, so each test's app starts empty.
        com.jalrivan.app.db.MessageDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
    }
}

/** Shared test harness: the relay stand-in on 127.0.0.1, pointed at through the app's own relay-URL setting. */
object Harness {
    /** One relay per JVM; a peer JVM is given the URL of its parent's relay in the system property relay.url. */
    private val relay: RelayServer by lazy { RelayServer(0).also { it.start() } }
    val relayUrl: String get() = System.getProperty("relay.url") ?: relay.url

    val app: JalriVanApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Points the app at the relay stand-in (before MainActivity starts PersistentService). Also lets the app's
     * database be used on the main thread: under compose-ui-test 1.7 an effect's withContext(Dispatchers.IO) runs in
     * place on the main thread (the test's own interceptor stays last in every effect context), so a blocking DAO
     * call inside one (Settings' prekey count) would fail Room's main-thread check, which it never meets on a device.
     */
    fun useRelay(): AppContainer = app.container.also {
        it.keyStore.saveRelayUrls(listOf(relayUrl))
        androidx.room.RoomDatabase::class.java.getDeclaredField("allowMainThreadQueries")
            .apply { isAccessible = true }.setBoolean(it.messageDatabase, true)
    }

    /** Runs the services the app asked Android to start (PersistentService keeps the relay open). */
    fun runStartedServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /**
     * Lets 50 ms pass on both clocks: background work (IO threads, the relay) runs in real time, and the main
     * looper's paused clock is moved on by as much, so the app's delays and timeouts on the main thread fire.
     */
    fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }

    fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            tick()
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: android.app.Activity, name: String): File {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot.dir", "target/screenshots")).apply { mkdirs() }
        return File(out, "$name.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}

/** Waits until a node matching [matcher] exists (the compose rule idles the main looper meanwhile). */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) = try {
    Harness.waitUntil(timeoutMs, matcher.description) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println("SCREEN TEXTS: " + screenTexts().joinToString(" | "))
    throw e
}

/** Every text on screen, in tree order. */
fun ComposeTestRule.screenTexts(): List<String> = onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
    .fetchSemanticsNodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 20_000) = waitFor(hasTestTag(tag), timeoutMs)
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitFor(hasText(text, substring = true), timeoutMs)
fun str(id: Int, vararg args: Any): String = Harness.app.getString(id, *args)

/**
 * Onboards through the app's own screens: display name, seed phrase, then a @username registered with
 * proof-of-work through the relay (or skipped), until the chat list shows.
 */
fun ComposeTestRule.onboard(displayName: String, username: String?) {
    waitForTag("onboarding_display_name")
    onNodeWithTag("onboarding_display_name").performTextInput(displayName)
    onNodeWithTag("onboarding_submit").performClick()
    waitForTag("seed_confirm")
    onNodeWithTag("seed_confirm").performClick()
    waitForTag("username_input")
    if (username == null) {
        onNodeWithText(str(R.string.skip)).performClick()
    } else {
        onNodeWithTag("username_input").performTextInput(username)
        clickWhenEnabled(str(R.string.register_username, username))
    }
    waitForTag("chat_list_fab", 60_000)
}

/** Starts MainActivity (the relay chosen by [Harness.useRelay] first), runs the services it started and onboards. */
fun ComposeTestRule.launchOnboarded(displayName: String, username: String?): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also {
        Harness.runStartedServices()
        onboard(displayName, username)
    }

/** Clicks the button labelled [text] once it is enabled (Register is enabled only once the relay is connected). */
fun ComposeTestRule.clickWhenEnabled(text: String, timeoutMs: Long = 30_000) {
    waitFor(androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.isEnabled() and androidx.compose.ui.test.hasAnyDescendant(hasText(text)), timeoutMs)
    // The button's own click action: an injected tap right after the button turned enabled was seen to get lost.
    onNodeWithText(text).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
}

/**
 * A second app instance for jobs between two users or devices: another JVM running [peerClass] (a Robolectric
 * test class named *Peer, so Surefire does not run it here) against this JVM's relay. The peer reports with
 * [PeerLink.say] ("PEER key value" lines) and reads this side's [tell] lines with [PeerLink.heard].
 */
class Peer(peerClass: KClass<*>, vararg props: Pair<String, String>) : AutoCloseable {
    private val lines = LinkedBlockingQueue<String>()
    private val process: Process

    init {
        val cmd = mutableListOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"))
        System.getProperties().stringPropertyNames().filter { it.startsWith("robolectric.") || it == "screenshot.dir" }
            .forEach { cmd += "-D$it=${System.getProperty(it)}" }
        cmd += "-Drelay.url=${Harness.relayUrl}"
        System.getProperty("app.log")?.let { cmd += "-Dapp.log=$it" }
        props.forEach { (k, v) -> cmd += "-D$k=$v" }
        cmd += listOf("org.junit.runner.JUnitCore", peerClass.java.name)
        process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        thread(isDaemon = true) {
            process.inputStream.bufferedReader().forEachLine {
                val at = it.indexOf("PEER ")  // JUnitCore's progress dots share the line
                if (at >= 0) lines.put(it.substring(at + 5)) else println("[${peerClass.simpleName}] $it")
            }
            lines.put("EXIT -")
        }
    }

    /** The value of the peer's next report named [key]; this side's main looper keeps running meanwhile. */
    fun await(key: String, timeoutMs: Long = 120_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val line = lines.poll(50, TimeUnit.MILLISECONDS)
            if (line == null) {
                check(System.currentTimeMillis() < end) { "peer did not report $key" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                continue
            }
            val (k, v) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            check(k != "EXIT") { "peer exited before reporting $key" }
            if (k == key) return v
        }
    }

    fun tell(line: String) = process.outputStream.run { write("$line\n".toByteArray()); flush() }

    /** Waits for the peer's own test to finish, and fails if it failed. */
    fun finish(timeoutMs: Long = 120_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (process.isAlive) {
            check(System.currentTimeMillis() < end) { "peer did not finish" }
            Harness.tick()
        }
        check(process.exitValue() == 0) { "peer failed (see its output above)" }
    }

    override fun close() { process.destroy() }
}

/** The peer side of [Peer]. */
object PeerLink {
    private val input by lazy { System.`in`.bufferedReader() }
    fun say(key: String, value: Any) = println("PEER $key $value")
    fun heard(): String = input.readLine()
}

/**
 * The compose rule for the app's own activities. Effects run on the main dispatcher, as on a device (the default
 * test context resumes a coroutine on whatever thread its withContext(IO) ended on).
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun appComposeRule() = androidx.compose.ui.test.junit4.createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)
