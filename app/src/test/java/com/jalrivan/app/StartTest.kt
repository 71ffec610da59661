package com.jalrivan.app

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: JalriVanApp + MainActivity on a fresh install, pointed at the relay stand-in (in-process, or the one
 * given with -Drelay.url). Prints the texts on screen and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = appComposeRule()

    @Test
    fun freshInstallShowsOnboarding() {
        Harness.useRelay()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithTag("onboarding_display_name").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("onboarding_submit").assertIsDisplayed()
            println("SCREEN TEXTS: " + compose.screenTexts().joinToString(" | "))
            scenario.onActivity { println("SCREENSHOT " + Harness.screenshot(it, "start").absolutePath) }
        }
    }
}
