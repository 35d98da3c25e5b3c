/*
 * Tracks the phone's position from the GPS and network providers on the main looper and publishes
 * it as a nullable fix plus a status message. Callers run start to subscribe and stop to
 * unsubscribe; start always calls stop first, so repeated calls never register twice. Incoming
 * locations pass through onLocationChanged, which drops invalid or out-of-order ones. A
 * self-repeating expiry task clears the fix when updates go quiet.
 */
package uk.co.dorlavex.cameracompanion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow

class MapLocation(private val context: Context) : LocationListener {
    val fix = MutableStateFlow<Fix?>(null)
    val status = MutableStateFlow("Allow precise location to show your position")
    private val manager = context.getSystemService(LocationManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Elapsed-realtime milliseconds of the last accepted location; zero means none yet, so any
     * real timestamp passes the ordering check.
     */
    private var received = 0L

    // Clears the fix once no location has arrived for ten seconds; re-checks every second.
    private val expiry = object : Runnable {
        override fun run() {
            if (!running) return
            // Both sides use the elapsed-realtime clock, so a cached last-known location stamped
            // more than ten seconds ago is cleared on the first run.
            if (SystemClock.elapsedRealtime() - received > 10_000) {
                fix.value = null
                status.value = if (!enabled()) "Phone location is switched off" else "Finding your location…"
            }
            handler.postDelayed(this, 1_000)
        }
    }

    private fun enabled(): Boolean = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    fun start() {
        stop()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            status.value = "Allow precise location to show your position"
            return
        }
        running = true
        status.value = if (enabled()) "Finding your location…" else "Phone location is switched off"
        try {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                if (provider !in manager.allProviders) return@forEach
                manager.requestLocationUpdates(provider, 1_000, 0f, this, Looper.getMainLooper())
                // Seeds the fix from the provider's cached location at once rather than waiting
                // for the first update.
                manager.getLastKnownLocation(provider)?.let(::onLocationChanged)
            }
            handler.post(expiry)
        } catch (_: SecurityException) {
            stop()
            status.value = "Allow precise location to show your position"
        }
    }

    fun stop() {
        running = false
        handler.removeCallbacks(expiry)
        manager.removeUpdates(this)
        fix.value = null
        received = 0L
    }

    override fun onLocationChanged(location: Location) {
        if (!running) return
        val candidate = Fix.of(location)
        val received = location.elapsedRealtimeNanos / 1_000_000
        if (!WarningEngine().valid(candidate)) return
        // Drops repeats and older locations, so a slower provider cannot overwrite a newer fix
        // from the other.
        if (received <= this.received) return
        this.received = received
        fix.value = candidate
        status.value = "Location is available"
    }

    override fun onProviderDisabled(provider: String) {
        // Clears the fix even if the other provider is still on; the next update from that
        // provider restores it.
        fix.value = null
        status.value = if (enabled()) "Finding your location…" else "Phone location is switched off"
    }

    override fun onProviderEnabled(provider: String) { status.value = "Finding your location…" }
    @Deprecated("Legacy Android callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
