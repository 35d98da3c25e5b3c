package uk.co.dorlavex.cameracompanion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import java.io.File
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A store as a restarted process would build it, from the same files and settings. */
fun restartedStore(): AppStore = AppStore.get(object : ContextWrapper(app) {
    override fun getApplicationContext(): Context = this
})

/** Waits, up to 10 s, for a text; first opens a tab by its name when given. */
fun ComposeTestRule.waitForText(text: String, tab: String? = null) {
    tab?.let { waitUntil(10_000) { onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }; onNodeWithText(it).performClick() }
    waitUntil(10_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.click(text: String) {
    waitForText(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

/**
 * A process as after a first launch: fresh drive state and, unless told otherwise, the first-run
 * screens done and precise location granted.
 */
class AppState(private val setUpDone: Boolean = true) : ExternalResource() {
    override fun before() {
        Session.state.value = DriveState()
        CommunityMapReports.replace(emptyList())
        if (setUpDone) {
            app.getSharedPreferences("tester-access", Context.MODE_PRIVATE).edit { putBoolean("completed", true); putBoolean("mascot-completed", true) }
            app.getSharedPreferences("permission-setup", Context.MODE_PRIVATE).edit { putBoolean("completed", true) }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun after() {
        // A drive left running would outlive the test in the process-wide state.
        Session.state.value = DriveState()
        FloatingPanel.update(app, Session.state.value)
    }
}

/**
 * Plays Android's part for DrivingService: delivers the intents the app started or stopped it
 * with, and destroys it once it stops.
 */
class ServiceHost {
    private var controller: ServiceController<DrivingService>? = null
    val service: DrivingService? get() = controller?.get()

    fun deliver() {
        ShadowLooper.idleMainLooper()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val running = controller ?: Robolectric.buildService(DrivingService::class.java, intent).create().also { controller = it }
            running.withIntent(intent).startCommand(0, 0)
            if (shadowOf(running.get()).isStoppedBySelf) stop()
        }
        if (shadowOf(app).nextStoppedService != null) stop()
        ShadowLooper.idleMainLooper()
    }

    private fun stop() {
        controller?.destroy()
        controller = null
    }
}

/** A GPS fix taken just now, fed to every location listener. */
fun feedLocation(latitude: Double, longitude: Double, speed: Float = 13f, bearing: Float = 0f, accuracy: Float = 5f) {
    // Updates are asked for once a second.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    val manager = app.getSystemService(LocationManager::class.java)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        this.speed = speed
        this.bearing = bearing
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    ShadowLooper.idleMainLooper()
}

/** Latitude this many metres north of a camera. */
fun north(camera: Camera, metres: Double) = camera.latitude + metres / 111_320.0

/** Answers the picker the activity opened last with a file, as the system would. */
fun AndroidComposeTestRule<*, out ComponentActivity>.pickFile(file: File) {
    val request = shadowOf(activity).nextStartedActivityForResult
    runOnUiThread { activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
}
