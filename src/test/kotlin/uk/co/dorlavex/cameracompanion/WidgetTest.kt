/*
 * Robolectric tests of the home-screen driving and rally widgets, the floating panel and the rally
 * drawing helpers. Widgets are placed through ShadowAppWidgetManager and read back from the views
 * it inflates, while the drive runs through ServiceHost and feedLocation as in DrivingTest. Native
 * graphics mode gives real bitmap pixels, which the rally bar check reads.
 */
package uk.co.dorlavex.cameracompanion

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    /**
     * An empty rule: activities are launched by ActivityScenario only where a test needs one.
     */
    private val rule = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppState()).around(rule)
    private val host = ServiceHost()
    private val manager get() = AppWidgetManager.getInstance(app)
    /**
     * A getter, so each read loads the store again before finding the camera.
     */
    private val cheapside get() = AppStore.get(app).apply { load() }.cameras.first { it.id == "osm-1003" }

    /**
     * getViewFor is called each time, so every read sees the widget's latest update.
     */
    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<TextView>(view).text.toString()
    private fun click(id: Int, view: Int) = shadowOf(manager).getViewFor(id).findViewById<View>(view).performClick()

    @Test fun aPlacedDrivingWidgetFollowsTheDriveAndStopsIt() {
        val id = shadowOf(manager).createWidget(DrivingWidget::class.java, R.layout.driving_widget)
        val rally = shadowOf(manager).createWidget(RallyWidget::class.java, R.layout.rally_widget)
        assertEquals("Start driving", text(id, R.id.widget_action))
        click(id, R.id.widget_action)
        // The widget's button queues the service start; deliver runs it.
        host.deliver()
        feedLocation(north(cheapside, -150.0), cheapside.longitude)
        // The default fix speed of 13 m/s is 29.08 mph.
        assertEquals("29 mph", text(id, R.id.widget_speed))
        assertEquals("Red-light and speed camera", text(id, R.id.widget_camera))
        assertEquals("150 m", text(id, R.id.widget_distance))
        // A fresh fix shows its age on both widgets.
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_age).visibility)
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(rally).findViewById<View>(R.id.rally_age).visibility)
        // With keep-awake set, the widget keeps the screen on while the drive runs.
        assertEquals(false, shadowOf(manager).getViewFor(id).keepScreenOn)
        // The saved setting only shows once the next fix refreshes the widget.
        AppStore.get(app).save(Preferences(keepAwake = true))
        feedLocation(north(cheapside, -100.0), cheapside.longitude)
        assertEquals(true, shadowOf(manager).getViewFor(id).keepScreenOn)
        click(id, R.id.widget_action)
        // A second tap on the same button stops the drive.
        host.deliver()
        assertEquals(false, Session.state.value.active)
        assertEquals("Start driving", text(id, R.id.widget_action))
    }

    @Test fun theRallyWidgetOpensRallyMode() {
        val id = shadowOf(manager).createWidget(RallyWidget::class.java, R.layout.rally_widget)
        // With no drive running the telemetry line shows its placeholder.
        assertEquals("Trip figures show while driving", text(id, R.id.rally_telemetry))
        click(id, R.id.rally_fullscreen)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("showRally", false))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForText("Rally speed")
            rule.waitForText("Start driving")
        }
    }

    @Test fun theFloatingPanelShowsDuringADriveAndCloses() {
        // Setup's step 2 skipped, then drawing over other apps allowed in the phone's settings.
        app.getSharedPreferences("permission-setup", Context.MODE_PRIVATE).edit { clear() }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.click("Skip")
            rule.waitForText("Floating panel")
            rule.click("Skip")
            rule.waitForText("Start driving", tab = "Drive")
        }
        ShadowSettings.setCanDrawOverlays(true)
        // Started straight from the app context rather than from the UI.
        ContextCompat.startForegroundService(app, Intent(app, DrivingService::class.java))
        host.deliver()
        feedLocation(north(cheapside, -150.0), cheapside.longitude)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // single() requires exactly one overlay window, the panel.
        val panel = windows.views.single()
        assertEquals("29", panel.findViewById<TextView>(R.id.panel_speed).text.toString())
        assertEquals("Red-light and speed camera ahead, camera limit 30 mph", panel.findViewById<TextView>(R.id.panel_status).text.toString())
        panel.findViewById<View>(R.id.panel_close).performClick()
        assertTrue(windows.views.isEmpty())
        // Closed stays closed for the rest of this drive.
        feedLocation(north(cheapside, -100.0), cheapside.longitude)
        assertTrue(windows.views.isEmpty())
    }

    @Test fun rallyTelemetryGaugeAndCaption() {
        val drive = DriveState(active = true, miles = 3.44, seconds = 125, maxMph = 42)
        // 3.44 mi shows as 3.4 and 125 s as 02:05; compact drops the labels, and an inactive drive
        // gets the placeholder even with miles set.
        assertEquals("Top 42 mph · Trip 3.4 mi · Time 02:05", RallyWidget.telemetry(drive))
        assertEquals("42 mph · 3.4 mi · 02:05", RallyWidget.telemetry(drive, compact = true))
        assertEquals("Trip figures show while driving", RallyWidget.telemetry(DriveState(miles = 3.0)))
        // Bar i spans x = 40i to 40i + 32; its foot is at the bottom row.
        fun filled(speed: Int?, limit: Int?, fresh: Boolean) = RallyWidget.bar(speed, limit, fresh).let { bar ->
            (0 until 20).count { bar.getPixel(it * 40 + 16, 79) != Color.rgb(45, 59, 53) } to bar.getPixel(16, 79)
        }
        // filled samples each of the 20 bars mid-width, x = 40i + 16 on row 79, counts those not
        // in the background colour and returns bar 0's colour: 15 of 30 mph lights 10 bars, 31 of
        // 30 lights all 20 in another colour.
        assertEquals(10 to Color.rgb(243, 245, 32), filled(15, 30, true))
        assertEquals(20 to Color.rgb(255, 89, 89), filled(31, 30, true))
        // A stale fix or an unknown limit leaves every bar empty.
        assertEquals(0, filled(15, 30, false).first)
        assertEquals(0, filled(15, null, true).first)
        // Captions give speed of limit, a separate form when the limit is a dash, and the status
        // alone when the last flag is false.
        assertEquals("29 of 30 mph camera limit", RallyWidget.caption(DrivingReadout("29", "30", "", "", true)))
        assertEquals("29 mph · camera limit unknown", RallyWidget.caption(DrivingReadout("29", "—", "", "", true)))
        assertEquals("GPS unavailable", RallyWidget.caption(DrivingReadout("—", "—", "", "GPS unavailable", false)))
    }
}
