/*
 * Robolectric tests of the main screen's map, sample drive, settings and saved pins, each run
 * under AppState so setup is already done. Taps go through the Compose rule, while the
 * OpenStreetMap view is found by walking the Android view tree and is tapped directly.
 */
package uk.co.dorlavex.cameracompanion

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppState()).around(rule)

    /**
     * Depth-first search from the window's root view; returns the first MapView met, or null when
     * the tree has none.
     */
    private fun mapView(view: View = rule.activity.window.decorView): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    @Test fun aCameraTappedOnTheMapShowsItsDetailsAndNavigates() {
        rule.waitForText("Finding your location")
        rule.click("Location settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // A fix beside Trafalgar Square; the clock advance and idle let the screen react before
        // the map is searched.
        feedLocation(51.5070, -0.1280)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        val map = mapView()!!
        val marker = map.overlays.filterIsInstance<Marker>().first { it.title == "Trafalgar Square" }
        // Markers know where they stand once drawn.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        // The projection is only valid after the draw above, so this gives the marker's on-screen
        // pixel.
        val point = map.projection.toPixels(marker.position, null)
        marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0), map)
        rule.waitForText("Red-light camera")
        rule.waitForText("Source: OpenStreetMap")
        rule.click("Navigate")
        // The geo URI carries the camera's coordinates twice, the second time with its name as a
        // label and the space encoded as %20.
        assertEquals(Uri.parse("geo:51.50733,-0.12765?q=51.50733,-0.12765(Trafalgar%20Square)"), shadowOf(app).nextStartedActivity.data)
        // Without a maps app, a message says what to do.
        shadowOf(app).checkActivities(true)
        marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0), map)
        rule.click("Navigate")
        rule.waitForText("Install a maps app to open this camera location.")
    }

    @Test fun aSampleDriveShowsSimulatedReadingsUntilStopped() {
        rule.waitForText("Try a sample drive", tab = "Drive")
        rule.click("Try a sample drive")
        rule.waitForText("mph · sample")
        rule.waitForText("Sample only · no live monitoring")
        // The rally widget's button brings rally mode to the running screen.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(rule.activity.intent).putExtra("showRally", true)) }
        rule.waitForText("Rally speed · sample")
        rule.onNodeWithText("30").assertExists()
        val fix = Session.state.value.fix
        // The sample keeps moving on its own: the fix must change within 5 s without any input.
        rule.waitUntil(5_000) { Session.state.value.fix != fix }
        rule.click("Stop driving")
        assertEquals(DriveState(message = "Sample drive ended"), Session.state.value)
    }

    @Test fun aSettingChangedInSettingsIsKept() {
        rule.waitForText("Voice alerts", tab = "Settings")
        // Voice reads false below, so it started on and this tap turns it off.
        rule.click("Voice alerts")
        rule.click("100 yd")
        rule.waitForIdle()
        // Read through restartedStore so the check is against what was saved, not the running
        // store.
        assertEquals(Preferences(voice = false, alertDistance = 100), restartedStore().preferences.value)
        // The widget preview switches between its forms, each marked as a sample.
        listOf("4×4 Rally" to R.id.rally_action_label, "3×3 floating" to R.id.panel_header, "4×2" to R.id.widget_action).forEach { (form, label) ->
            rule.click(form)
            rule.waitForIdle()
            assertEquals("Sample preview", rule.activity.findViewById<TextView>(label)?.text?.toString())
        }
    }

    @Test fun pinsAreSavedHereExportedAndACameraFileImported() {
        feedLocation(51.5070, -0.1280)
        rule.waitForText("Save a pin here", tab = "Saved")
        rule.click("Save a pin here")
        rule.waitForText("Saved pin · 51.50700, -0.12800")
        val exported = File(app.cacheDir, "pins.json").apply { createNewFile() }
        rule.click("Export pins")
        rule.pickFile(exported)
        rule.waitForText("Saved your camera pins")
        rule.click("OK")
        rule.click("Import camera file")
        rule.pickFile(exported)
        rule.waitForText("Imported 1 cameras")
        assertTrue(AppStore.get(app).dataInfo.value.count == 1)
        rule.click("OK")
        exported.writeText("{}")
        rule.click("Import camera file")
        rule.pickFile(exported)
        // An empty JSON object is rejected, yet the Remove action for the earlier import stays on
        // screen.
        rule.waitForText("Import failed: Unsupported camera file format")
        rule.onNodeWithText("Remove").assertExists()
    }
}
