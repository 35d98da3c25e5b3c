/*
 * Builds the three text lines for the car dashboard from the drive state, the alert preferences
 * and a timestamp. The status comes from the first matching case: sample drive, not active, both
 * alert types off, GPS not fresh, then monitoring. The camera line shows only when the readout is
 * fresh.
 */
package uk.co.dorlavex.cameracompanion

data class CarDashboard(
    val speedText: String,
    val status: String,
    val cameraText: String
) {
    companion object {
        fun from(
            state: DriveState,
            preferences: Preferences,
            now: Long
        ): CarDashboard {
            val info = DrivingReadout.from(state, now)
            // Order decides precedence: a sample drive reports its message even though it is not
            // active, and alerts switched off outweigh a stale GPS reading.
            val status = when {
                state.demo ->
                    "Sample drive is only available on your phone"
                !state.active -> "Ready to start"
                !preferences.speedAlerts &&
                    !preferences.redLightAlerts -> "Camera alerts are switched off"
                !info.fresh -> "Waiting for GPS"
                else -> "Monitoring active"
            }
            // Without a fresh reading no camera is shown, even if nearby still holds entries.
            val nearest = if (info.fresh) state.nearby.firstOrNull() else null
            // For example, 100 m becomes 100 / 0.9144 = 109.36, which toInt truncates to 109 yd.
            // "—" marks a stale reading, while the 3 km text appears only when the reading is
            // fresh and nearby is empty.
            return CarDashboard(
                speedText = "${info.speed} mph",
                status = status,
                cameraText = nearest?.let {
                    // Metres to yards
                    "${it.camera.type.label} · " +
                        "${(it.metres / 0.9144).toInt()} yd · " +
                        (it.camera.speedMph?.let { limit -> "camera limit $limit mph" }
                            ?: "limit unknown")
                } ?: if (info.fresh) {
                    "No enabled camera records within 3 km"
                } else {
                    "—"
                }
            )
        }
    }
}
