/*
 * Fills home-screen widget RemoteViews from a DriveState and a DrivingReadout, in either a
 * standard layout or a rally layout with compact and full variants. Both paths set speed, limit,
 * status text and a GPS-age chronometer, hiding figures that depend on a fix when the readout is
 * not fresh. Helper functions format the distance and speed text and draw the limit-sign and
 * approach-bar bitmaps handed to the views. The object keeps no state between calls.
 */
package uk.co.dorlavex.cameracompanion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import java.util.Locale
import kotlin.math.roundToInt

object WidgetPresentation {
    /**
     * Only the first nearby camera counts; an empty list or a stale reading gives a dash. Below
     * 1000 m the value is rounded to 10 m (347 → 34.7 → 35 → "350 m", while 995 gives "1000 m");
     * otherwise it becomes miles to one decimal (2000 → "1.2 mi").
     */
    fun distance(state: DriveState, reading: DrivingReadout): String = state.nearby.firstOrNull()
        ?.let { it.metres.takeIf { reading.fresh }?.let { metres ->
            if (metres < 1000) "${((metres / 10).roundToInt() * 10)} m" else String.format(Locale.UK, "%.1f mi", metres / 1609.344)
        } } ?: "—"

    /**
     * Both spans start at speed.length, so only the " mph" suffix is shrunk and greyed, and the
     * number keeps the colour the callers set.
     */
    fun speedText(speed: String, rally: Boolean = false): CharSequence = SpannableString("$speed mph").apply {
        setSpan(
            RelativeSizeSpan(if (rally) 0.17f else 0.22f), speed.length, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        setSpan(
            ForegroundColorSpan(Color.rgb(185, 199, 190)), speed.length, length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    fun standard(views: RemoteViews, state: DriveState, r: DrivingReadout, compact: Boolean) {
        views.setTextColor(R.id.widget_speed, if (r.overLimit) Color.rgb(255,89,89) else Color.rgb(243,242,233))
        views.setTextViewText(R.id.widget_speed, speedText(r.speed))
        views.setImageViewBitmap(R.id.widget_limit, limitSign(r.limit))
        views.setContentDescription(R.id.widget_limit, "Camera limit ${r.limit} mph")
        // A stale reading shows its status before the nearby list is checked.
        views.setTextViewText(R.id.widget_camera, when { !r.fresh -> r.status; state.nearby.isEmpty() -> "No camera within 3 km"; else -> state.nearby.first().camera.type.label })
        views.setTextViewText(R.id.widget_distance, distance(state, r))
        views.setTextViewText(R.id.widget_status, if (r.fresh) "GPS connected" else r.status)
        views.setTextViewCompoundDrawables(R.id.widget_status, if (r.fresh) R.drawable.gps_dot else 0, 0, 0, 0)
        views.setTextViewCompoundDrawables(R.id.widget_action, R.drawable.stop_square_light, 0, 0, 0)
        // Passing null when stale draws the bar with an empty track.
        views.setImageViewBitmap(R.id.widget_progress, approach(state.nearby.firstOrNull()?.metres?.takeIf { r.fresh }))
        views.setViewVisibility(R.id.widget_age, if (r.fresh) View.VISIBLE else View.GONE)
        // The chronometer is only started while fresh, since otherwise its view is gone.
        if (r.fresh) views.setChronometer(R.id.widget_age, r.fixTime, "GPS fix · %s ago", true)
    }

    fun rally(views: RemoteViews, state: DriveState, r: DrivingReadout, compact: Boolean) {
        views.setTextColor(R.id.rally_speed, if (r.overLimit) Color.rgb(255,89,89) else Color.rgb(243,245,32))
        views.setTextViewText(R.id.rally_speed, speedText(r.speed, true))
        views.setTextViewText(R.id.rally_limit, "${r.limit} mph")
        views.setTextViewText(R.id.rally_status, when {
            !r.fresh -> r.status
            r.limit == "—" -> "Camera limit unknown"
            // A non-numeric limit becomes Int.MAX_VALUE, so it never counts as reached, and a
            // non-numeric speed makes this check false.
            r.speed.toIntOrNull()?.let { it >= (r.limit.toIntOrNull() ?: Int.MAX_VALUE) } == true -> "At or above camera limit"
            else -> "Reported camera limit"
        })
        // Below a known limit the status line is hidden
        views.setViewVisibility(R.id.rally_status, if (r.fresh && r.limit != "—" && (r.speed.toIntOrNull() ?: 0) < (r.limit.toIntOrNull() ?: Int.MAX_VALUE)) View.GONE else View.VISIBLE)
        views.setTextViewText(R.id.rally_telemetry, RallyWidget.telemetry(state, true))
        // Compact views carry their own TOP and TRIP labels, and the figures appear only while a
        // trip is active or in demo mode.
        if (compact) {
            val active = state.active || state.demo
            views.setTextViewText(R.id.rally_compact_top, if (active) "TOP ${state.maxMph} mph" else "TOP —")
            views.setTextViewText(R.id.rally_compact_trip, if (active) String.format(Locale.UK, "TRIP %.1f mi", state.miles) else "TRIP —")
        }
        if (!compact) {
            val active = state.active || state.demo
            views.setTextViewText(R.id.rally_top, if (active) "${state.maxMph} mph" else "—")
            views.setTextViewText(R.id.rally_trip, if (active) String.format(Locale.UK, "%.1f mi", state.miles) else "—")
            // Elapsed seconds are shown as minutes and seconds, for example 125 → "02:05".
            views.setTextViewText(R.id.rally_time, if (active) String.format(Locale.UK, "%02d:%02d", state.seconds / 60, state.seconds % 60) else "—")
        }
        views.setImageViewBitmap(R.id.rally_bar, RallyWidget.bar(r.speed.toIntOrNull(), r.limit.toIntOrNull(), r.fresh))
        views.setContentDescription(R.id.rally_bar, "Speed scale in mph. ${RallyWidget.caption(r)}")
        views.setViewVisibility(R.id.rally_age, if (r.fresh) View.VISIBLE else View.GONE)
        if (r.fresh) views.setChronometer(R.id.rally_age, r.fixTime, "GPS fix · %s ago", true)
    }

    /**
     * Three concentric circles give a white rim, a red ring between radius 191 and 153, and a
     * white centre. Limits longer than two characters use the smaller text size.
     */
    fun limitSign(limit: String): Bitmap {
        val b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888); val c = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(250, 250, 247); c.drawCircle(200f, 200f, 198f, p)
        p.color = Color.rgb(218, 52, 46); c.drawCircle(200f, 200f, 191f, p)
        p.color = Color.rgb(250, 250, 247); c.drawCircle(200f, 200f, 153f, p)
        p.color = Color.BLACK; p.typeface = Typeface.create("sans-serif", Typeface.BOLD); p.textSize = if (limit.length > 2) 150f else 190f; p.textAlign = Paint.Align.CENTER
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on y
        // = 200.
        c.drawText(limit, 200f, 200f - (p.ascent() + p.descent()) / 2f, p); return b
    }

    fun approach(metres: Double?): Bitmap {
        val b = Bitmap.createBitmap(800, 24, Bitmap.Config.ARGB_8888); val c = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(53, 68, 60); c.drawRoundRect(0f, 4f, 780f, 20f, 8f, 8f, p)
        if (metres != null && metres.isFinite()) {
            p.color = Color.rgb(231, 182, 90)
            // The fill grows as the camera nears: 700 m or more leaves it empty, 0 m fills the 780
            // px track, and 350 m fills 390 px.
            c.drawRoundRect(0f, 4f, (780 * (1 - metres / 700).coerceIn(0.0, 1.0)).toFloat(), 20f, 8f, 8f, p)
        }
        // The arrowhead sits past the track's end at 780 px and is drawn whether or not a distance
        // is known.
        p.color = Color.rgb(231, 182, 90); val path = Path()
        path.moveTo(788f, 0f); path.lineTo(800f, 12f); path.lineTo(788f, 24f); path.close(); c.drawPath(path, p)
        return b
    }
}
