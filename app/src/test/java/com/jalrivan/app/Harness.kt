package com.jalrivan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import com.jalrivan.stubs.keystore.AndroidKeyStoreProvider
import com.jalrivan.stubs.relay.RelayServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Installs the Android Keystore stand-in inside each Robolectric sandbox, before the Application is created. */
class KeystoreStandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = AndroidKeyStoreProvider.install()
}

/** Shared test harness: the relay stand-in on 127.0.0.1, pointed at through the app's own relay-URL setting. */
object Harness {
    /** One relay per JVM; a peer JVM is given the URL of its parent's relay in the system property relay.url. */
    private val relay: RelayServer by lazy { RelayServer(0).also { it.start() } }
    val relayUrl: String get() = System.getProperty("relay.url") ?: relay.url

    val app: JalriVanApp get() = ApplicationProvider.getApplicationContext()

    /** Points the app at the relay stand-in (before MainActivity starts PersistentService). */
    fun useRelay(): AppContainer = app.container.also { it.keyStore.saveRelayUrls(listOf(relayUrl)) }

    /** Runs the services the app asked Android to start (PersistentService keeps the relay open). */
    fun runStartedServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /** Lets background work (IO threads, the relay) progress while the main looper keeps running. */
    fun waitUntil(timeoutMs: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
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
