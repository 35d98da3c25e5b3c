/*
 * Shows a car dashboard of GPS speed, camera-alert status and the next camera, with buttons to
 * start or stop the driving service and to open the nearby-camera map. Setup starts a one-off
 * camera data load and a once-a-second poll that rebuilds a CarDashboard from Session.state, store
 * preferences and elapsed time. onGetTemplate builds the same model on each draw. startDrive
 * checks in order: sample drive, camera data, location permission, then service start.
 */
package uk.co.dorlavex.cameracompanion

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarDriveScreen(context: CarContext) : Screen(context) {
    private val store = AppStore.get(context)
    /**
     * The loading template appears only when no cameras are already held, and the load coroutine
     * clears the flag either way.
     */
    private var loading = store.cameras.isEmpty()
    /**
     * When set, this replaces the alert status text; each start attempt and each stop clear it.
     */
    private var error: String? = null

    init {
        lifecycleScope.launch {
            // The load runs on the IO dispatcher, and the flag is cleared and the screen redrawn
            // back on the lifecycle scope's main dispatcher.
            withContext(Dispatchers.IO) { store.load() }
            loading = false
            invalidate()
        }
        lifecycleScope.launch {
            // Polling runs only while the screen is at least STARTED, and previous restarts at
            // null each time it returns there, so the first pass always redraws.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Poll once a second and redraw only when the dashboard content changes
                var previous: CarDashboard? = null
                while (true) {
                    val next = CarDashboard.from(Session.state.value, store.preferences.value, SystemClock.elapsedRealtime())
                    if (next != previous) { previous = next; invalidate() }
                    delay(1000)
                }
            }
        }
    }

    override fun onGetTemplate(): Template {
        if (loading) return MessageTemplate.Builder("Loading camera data…")
            .setTitle("Camera Companion")
            .setHeaderAction(Action.APP_ICON)
            .setLoading(true)
            .build()

        val state = Session.state.value
        val model = CarDashboard.from(state, store.preferences.value, SystemClock.elapsedRealtime())
        return PaneTemplate.Builder(
            Pane.Builder()
                .addRow(Row.Builder().setTitle("GPS speed").addText(model.speedText).build())
                .addRow(Row.Builder().setTitle("Camera alerts").addText(error ?: model.status).build())
                .addRow(Row.Builder().setTitle("Next camera").addText(model.cameraText).build())
                .addAction(Action.Builder()
                    .setTitle(if (state.active) "Stop driving" else "Start driving")
                    .setOnClickListener {
                        // This reads the live session state at click time rather than the state
                        // used to label the button, so a stale label cannot pick the wrong action.
                        if (Session.state.value.active) {
                            carContext.stopService(Intent(carContext, DrivingService::class.java))
                            error = null
                            invalidate()
                        } else startDrive()
                    }.build())
                .addAction(Action.Builder().setTitle("Nearby cameras")
                    .setOnClickListener { screenManager.push(CarCameraMapScreen(carContext)) }.build())
                .build()
        ).setTitle("Camera Companion").setHeaderAction(Action.APP_ICON).build()
    }

    private fun startDrive() {
        error = null
        // Each refusal sets error and redraws so the message shows in the alert row.
        if (Session.state.value.demo) { error = "End the sample drive on your phone first."; invalidate(); return }
        if (store.cameras.isEmpty()) { error = "Camera data is unavailable. Check Settings on your phone while parked."; invalidate(); return }
        if (ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            // Coarse location, and notifications on Android 13 and later, are requested together
            // with fine location.
            val permissions = buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            }
            try {
                // After the result, startDrive runs again only if fine location was granted, so
                // every check above repeats before the service starts.
                carContext.requestPermissions(permissions) { granted, _ ->
                    if (granted.contains(Manifest.permission.ACCESS_FINE_LOCATION)) startDrive()
                    else { error = "Precise location is needed. Set it up on your phone while parked."; invalidate() }
                }
            } catch (_: RuntimeException) {
                error = "Allow precise location on your phone while parked."
                invalidate()
            }
            return
        }
        // If starting the foreground service throws a RuntimeException, it becomes a message;
        // invalidate runs in both cases.
        try {
            ContextCompat.startForegroundService(carContext, Intent(carContext, DrivingService::class.java))
        } catch (_: RuntimeException) {
            error = "Start a drive on your phone while parked, then return here."
        }
        invalidate()
    }
}
