package uk.co.dorlavex.cameracompanion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    private fun mapView(view: View = rule.activity.window.decorView): MapView? =
        view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) } }

    @Test fun aCameraTappedOnTheMapShowsItsDetailsAndNavigates() {
        rule.waitForText("Finding your location")
        rule.click("Location settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        feedLocation(51.5070, -0.1280)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        val map = mapView()!!
        val marker = map.overlays.filterIsInstance<Marker>().first { it.title == "Trafalgar Square" }
        // Markers know where they stand once drawn.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val point = map.projection.toPixels(marker.position, null)
        marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0), map)
        rule.waitForText("Red-light camera")
        rule.waitForText("Source: OpenStreetMap")
        rule.click("Navigate")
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
        assertEquals("30", DrivingReadout.from(Session.state.value.copy(active = true, demo = false), Session.state.value.fixReceivedAt).speed)
        rule.click("Stop sample drive")
        rule.waitForText("Sample drive ended")
        assertFalse(Session.state.value.demo)
    }

    @Test fun aSettingChangedInSettingsIsKept() {
        rule.waitForText("Voice alerts", tab = "Settings")
        rule.click("Voice alerts")
        rule.click("100 yd")
        rule.waitForIdle()
        assertEquals(Preferences(voice = false, alertDistance = 100), restartedStore().preferences.value)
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
        rule.waitForText("Import failed: Unsupported camera file format")
        rule.onNodeWithText("Remove").assertExists()
    }
}
