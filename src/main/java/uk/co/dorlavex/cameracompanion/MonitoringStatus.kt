/*
 * Turns the drive state, preferences and camera-data info into three status lines plus an
 * attention flag for the UI. GPS counts as fresh only with a valid fix received at most ten
 * seconds ago. Each text comes from the first matching case in its when, so demo and stopped
 * states take precedence over the data and GPS checks.
 */
package uk.co.dorlavex.cameracompanion

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class MonitoringStatus(
    val gps: String,
    val data: String,
    val alerts: String,
    val attention: Boolean,
) {
    companion object {
        fun from(state: DriveState, preferences: Preferences, info: DataInfo, now: Long, today: LocalDate = LocalDate.now()): MonitoringStatus {
            val validFix = state.fix != null && WarningEngine().valid(state.fix) && state.fixReceivedAt > 0
            // A receipt time later than now gives a negative age, so the fix counts as stale.
            val freshGps = validFix && now - state.fixReceivedAt in 0..10_000
            // Null when the date does not parse; for example, a date eight days back gives 8,
            // shown with "update recommended".
            val ageDays = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(info.date), today) }.getOrNull()
            val dataText = when {
                info.count == 0 -> "Camera data unavailable"
                ageDays == null || ageDays < 0 -> "Camera data date unknown"
                ageDays == 0L -> "Camera snapshot: today"
                ageDays == 1L -> "Camera snapshot: yesterday"
                ageDays > 7 -> "Camera snapshot: $ageDays days old · update recommended"
                else -> "Camera snapshot: $ageDays days old"
            }
            val enabledAlerts = preferences.speedAlerts || preferences.redLightAlerts
            val alertsText = when {
                state.demo -> "Sample only · no live monitoring"
                !state.active -> "Monitoring stopped"
                !enabledAlerts -> "Camera alerts switched off"
                info.count == 0 -> "Alerts unavailable · no camera data"
                !freshGps -> "Alerts paused · waiting for GPS"
                !preferences.voice -> "Visual alerts active · voice off"
                else -> "Visual and voice alerts enabled"
            }
            val gpsText = when {
                state.demo -> "GPS: simulated"
                !state.active -> "GPS monitoring stopped"
                freshGps -> "GPS: ready · ±${state.fix!!.accuracy.toInt()} m"
                else -> "GPS: waiting for an accurate signal"
            }
            // Attention is raised for data that is missing, undated or over a week old. While
            // monitoring is active, it is also raised for stale GPS or when all alerts are off.
            // Since && binds first, a stopped state needs attention only for data problems.
            return MonitoringStatus(
                gps = gpsText,
                data = dataText,
                alerts = alertsText,
                attention = info.count == 0 || ageDays == null || ageDays !in 0..7 || state.active && (!freshGps || !enabledAlerts),
            )
        }
    }
}
