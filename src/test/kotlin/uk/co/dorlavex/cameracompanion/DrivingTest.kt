/*
 * Robolectric tests that run a drive end to end: they tap the Compose UI, hand DrivingService its
 * intents through ServiceHost, feed fixes with feedLocation, then read the process-wide
 * Session.state, the notification and the spoken text. Every tap that starts or stops a drive must
 * be followed by host.deliver(), or the service never sees the intent.
 */
package uk.co.dorlavex.cameracompanion

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class DrivingTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * AppState is the outer rule, so preferences, permissions and the drive state are set before
     * MainActivity launches and are reset only after it closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(AppState()).around(rule)
    private val host = ServiceHost()

    @Test fun driveFromStartWarnsAtTheChosenDistanceAndStops() {
        rule.waitForText("Start driving", tab = "Drive")
        // Voice is saved off before the drive so that the single Voice alerts tap later turns it
        // on.
        AppStore.get(app).save(Preferences(voice = false))
        rule.click("Start driving")
        host.deliver()
        assertTrue(Session.state.value.active)
        val cheapside = AppStore.get(app).cameras.first { it.id == "osm-1003" }
        // 250 m short of a 30 mph combined camera: listed, but beyond the 200 yd alert distance.
        feedLocation(north(cheapside, -250.0), cheapside.longitude)
        assertEquals("osm-1003", Session.state.value.nearby.first().camera.id)
        assertEquals(null, Session.state.value.lastWarning)
        // Voice switched on during the drive speaks the next warning.
        rule.waitForText("Voice alerts", tab = "Settings")
        rule.click("Voice alerts")
        feedLocation(north(cheapside, -150.0), cheapside.longitude)
        val state = Session.state.value
        assertEquals("Red-light and speed camera ahead, camera limit 30 mph", state.lastWarning)
        // The default fix speed of 13 m/s is 29.08 mph, shown as 29; the car moved 100 m between
        // fixes, about 0.062 mi.
        assertTrue(state.miles > 0.05 && state.maxMph == 29)
        // single() also checks that the drive posts exactly one notification, and its text must be
        // the warning.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(state.lastWarning, notification.extras.getString("android.text"))
        assertEquals(state.lastWarning, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        rule.waitForText("Red-light and speed camera · 150 m", tab = "Drive")
        rule.click("Stop driving")
        host.deliver()
        assertFalse(Session.state.value.active)
        assertEquals("Drive ended", Session.state.value.message)
        rule.waitForText("Start driving")
    }

    @Test fun warningsFollowEnabledTypesDirectionAndFixQuality() {
        val store = AppStore.get(app)
        store.load()
        val mall = store.cameras.first { it.id == "osm-1001" }
        // The fix here has accuracy 5 m, age 0 s, speed 10 m/s and the given bearing, 100 m south
        // of the Mall.
        fun near(bearing: Double?, speedAlerts: Boolean = true) = DrivingService.nearby(
            store.cameras, Fix(north(mall, -100.0), mall.longitude, 5f, 0.0, 10.0, bearing),
            Preferences(speedAlerts = speedAlerts), 0L,
        ).map { it.camera.id }
        // The Mall is watched for travel at 60° and 240°.
        assertTrue("osm-1001" in near(65.0))
        // 150° is 90° from both watched bearings, so the camera is left out; with a null bearing
        // the direction is unknown and the camera is kept.
        assertFalse("osm-1001" in near(150.0))
        assertTrue("osm-1001" in near(null))
        // Speed alerts off leaves the red-light camera nearby.
        assertEquals(listOf("osm-1002"), near(65.0, speedAlerts = false))
        // Inaccurate fixes are not used: the drive waits for GPS.
        rule.waitForText("Start driving", tab = "Drive")
        rule.click("Start driving")
        host.deliver()
        // RulesTest already rejects 51 m accuracy, so this 80 m fix is dropped and nothing is
        // listed.
        feedLocation(north(mall, -100.0), mall.longitude, accuracy = 80f)
        assertTrue(Session.state.value.nearby.isEmpty())
        assertEquals("Waiting for an accurate GPS signal", Session.state.value.message)
        // A reading over 10 s old is stale.
        feedLocation(north(mall, -100.0), mall.longitude, bearing = 60f)
        val state = Session.state.value
        assertEquals("Reported camera limit", DrivingReadout.from(state, state.fixReceivedAt + 5_000).status)
        assertEquals("GPS unavailable", DrivingReadout.from(state, state.fixReceivedAt + 11_000).status)
    }

    @Test fun theServiceRefusesToDriveWithoutLocation() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ContextCompat.startForegroundService(app, Intent(app, DrivingService::class.java))
        host.deliver()
        // Whole-state equality: nothing but the message may be set.
        assertEquals(DriveState(message = "Precise location is needed for camera warnings."), Session.state.value)
        // The service is null because it stopped itself and ServiceHost then destroyed it.
        assertEquals(null, host.service)
    }
}
