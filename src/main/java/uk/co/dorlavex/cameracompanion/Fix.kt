package uk.co.dorlavex.cameracompanion

import android.location.Location
import android.os.SystemClock

/**
 * One location reading. accuracy is in metres, age in seconds since the reading was taken, speed
 * in m/s and bearing in degrees; speed and bearing are null when the provider gave none.
 */
data class Fix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val age: Double,
    val speedMps: Double?,
    val bearing: Double?,
) {
    companion object {
        /** The fix of a location, its age measured on the boot clock. */
        fun of(location: Location): Fix {
            val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000_000.0
            return Fix(
                location.latitude,
                location.longitude,
                location.accuracy,
                age,
                if (location.hasSpeed()) location.speed.toDouble() else null,
                if (location.hasBearing()) location.bearing.toDouble() else null,
            )
        }
    }
}
