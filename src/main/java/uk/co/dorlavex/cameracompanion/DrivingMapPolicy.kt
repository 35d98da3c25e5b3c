package uk.co.dorlavex.cameracompanion

object DrivingMapPolicy {
    // Uses the fix bearing, normalised to [0, 360), only when moving at 2 m/s or more; otherwise keeps the previous heading.
    fun heading(fix: Fix?, previous: Double): Double {
        val bearing = fix?.bearing
        // For example, a bearing of -90 becomes 270, and 450 becomes 90.
        return if (
            fix != null &&
            WarningEngine().valid(fix) &&
            (fix.speedMps ?: 0.0) >= 2.0 &&
            bearing != null &&
            bearing.isFinite()
        ) {
            ((bearing % 360.0) + 360.0) % 360.0
        } else {
            previous
        }
    }

    // Zooms out by up to 1.5 levels as speed rises towards 70 mph (m/s converted to mph).
    fun zoom(speedMps: Double?): Double {
        // A null, negative or non-finite speed counts as 0 mph.
        val mph = (speedMps?.takeIf { it.isFinite() && it >= 0.0 } ?: 0.0) * 2.236936
        // For example, 35 mph gives 17.4 - 0.75 = 16.65, and 70 mph or more gives 15.9.
        return 17.4 - ((mph.coerceIn(0.0, 70.0)) / 70.0) * 1.5
    }
}
