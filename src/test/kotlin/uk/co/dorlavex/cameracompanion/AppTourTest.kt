package uk.co.dorlavex.cameracompanion

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CommunityServer
import stubs.FeedServer

/**
 * The README's start: the app from its launcher activity, past the first-run screens, with a
 * screenshot of each main screen in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTourTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppState(setUpDone = false)).around(rule)
    private val community = CommunityServer()
    private val feed = FeedServer(File("target/feed"))

    @Before fun start() {
        // The feed serves the bundled cameras as today's file.
        File("target/feed/camera-companion").mkdirs()
        File("target/feed/camera-companion/uk-cameras.json")
            .writeText(File("src/main/assets/uk-cameras.json").readText().replace("2026-12-01", LocalDate.now().toString()))
        community.start()
        feed.start()
    }
    @After fun stop() { community.stop(); feed.stop() }

    private fun shot(name: String) {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun eachMainScreenOpens() {
        rule.click("Continue")
        rule.click("Let's go")
        // As if precise location were allowed at step 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.click("Skip")
        rule.waitForText("Floating panel")
        rule.click("Skip")
        feedLocation(51.5070, -0.1280)
        rule.mainClock.advanceTimeBy(1_000)
        for ((tab, text) in listOf("Map" to "North up", "Drive" to "Start driving", "Saved" to "Save a pin here", "Settings" to "Alert distance", "Reports" to "Create account")) {
            rule.waitForText(text, tab = tab)
            if (tab == "Settings") {
                rule.click("Check now")
                rule.waitForText("6 cameras available.")
            }
            shot(tab.lowercase())
        }
    }
}
