package uk.co.dorlavex.cameracompanion

import java.util.Locale
import kotlin.math.roundToInt

/** Driving readout. Speed and fix time both come from one fresh tested GPS fix so we never mix
 *  the two. Shown speed rounds to the NEAREST mph so it can never sit below the integer limit it
 *  "equals" (truncating 29.9 -> 29 would flag 29/zone 30), and the over-limit flag is decided by
 *  SpeedLimitStatus. */
data class DrivingReadout(
  val speed: String,
  val limit: String,
  val camera: String,
  val status: String,
  /** True only when speed came from a fix that passed WarningEngine.valid and is recent. */
  val fresh: Boolean,
  /** Time the fix was received — only meaningful when fresh. */
  val fixTime: Long = 0,
) {
  /** Over-limit check via SpeedLimitStatus, given whether the fix is fresh. */
  val overLimit: Boolean get() = SpeedLimitStatus.isOver(speed.toIntOrNull(), limit.toIntOrNull(), fresh)

  companion object {
    fun from(s: DriveState, now: Long): DrivingReadout {
      if (!s.active || s.demo) return DrivingReadout("—", "—", "Start a drive for camera warnings", "Not driving", false, 0)
      // A speed figure is only shown for a fix WarningEngine.valid would judge trustworthy AND
      // that has not gone stale; otherwise an honest "GPS unavailable". Using
      // the shared gate means the screen never displays a speed its own warning logic rejects.
      val fix = s.fix
      // The fix must be received no more than 10 s ago. A zero receive time, or one later than now
      // (negative age), counts as stale.
      val fresh = fix != null && WarningEngine().valid(fix) &&
        s.fixReceivedAt > 0 && (now - s.fixReceivedAt) in 0..10_000
      if (!fresh) {
        return DrivingReadout("—", "—", "Waiting for an accurate GPS signal", "GPS unavailable", false, 0)
      }
      // round-half-up, nearest mph.
      val mph = fix!!.speedMps?.takeIf { it.isFinite() && it >= 0 }?.times(2.236936)?.roundToInt()?.toString() ?: "—"
      val nearest = s.nearby.firstOrNull()
      // Under 1000 m the distance rounds to the nearest 10 m (347 m shows 350 m). Otherwise it
      // shows in miles to one decimal (2414 m shows 1.5 mi).
      val camera = nearest?.let {
        "${it.camera.type.label} · ${if (it.metres < 1000) "${((it.metres / 10).roundToInt()) * 10} m" else String.format(Locale.UK, "%.1f mi", it.metres / 1609.344)}"
      } ?: "No camera records within 3 km"
      return DrivingReadout(mph, nearest?.camera?.speedMph?.toString() ?: "—",
        camera,
        if (nearest?.camera?.speedMph == null) "Camera limit unknown" else "Reported camera limit",
        true, s.fixReceivedAt)
    }
  }
}
