package uk.co.dorlavex.cameracompanion

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import java.util.Locale
import kotlin.math.ceil

/**
 * The 4×4 rally widget: a speed gauge against the camera limit, trip figures and a way into
 * rally mode.
 */
class RallyWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context, manager, ids)

    companion object {
        fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val state = Session.state.value
            val reading = DrivingReadout.from(state, SystemClock.elapsedRealtime())
            val awake = state.active && AppStore.get(context).preferences.value.keepAwake
            ids.forEach { id ->
                manager.updateAppWidget(id, WidgetSizing.views(context, manager, id, { compact ->
                    if (compact) { if (awake) R.layout.rally_widget_compact_awake else R.layout.rally_widget_compact }
                    else if (awake) R.layout.rally_widget_awake else R.layout.rally_widget
                }) { views, compact ->
                    WidgetPresentation.rally(views, state, reading, compact)
                    views.setTextViewText(R.id.rally_action_label, if (state.active) "Stop driving" else "Start driving")
                    views.setOnClickPendingIntent(R.id.rally_action, DrivingWidget.driveAction(context, state.active))
                    views.setOnClickPendingIntent(R.id.rally_fullscreen, DrivingWidget.openApp(context, true))
                    views.setOnClickPendingIntent(R.id.rally_report, DrivingWidget.openApp(context, false))
                    views.setOnClickPendingIntent(R.id.rally_root, DrivingWidget.openApp(context, false))
                })
            }
        }

        /**
         * Trip figures of a running or sample drive: top speed, miles and mm:ss; compact leaves
         * out the labels.
         */
        fun telemetry(state: DriveState, compact: Boolean = false): String {
            if (!state.active && !state.demo) return "Trip figures show while driving"
            val trip = String.format(Locale.UK, "%.1f mi", state.miles)
            val time = String.format(Locale.UK, "%02d:%02d", state.seconds / 60, state.seconds % 60)
            return if (compact) "${state.maxMph} mph · $trip · $time" else "Top ${state.maxMph} mph · Trip $trip · Time $time"
        }

        /**
         * The 20-bar gauge of RallyScreen: bars fill as speed approaches the limit, red at or
         * above it; empty without a fresh reading and a known limit.
         */
        fun bar(speed: Int?, limit: Int?, fresh: Boolean): Bitmap {
            val bitmap = Bitmap.createBitmap(800, 80, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val live = fresh && speed != null && limit != null && limit > 0
            val filled = if (live) ceil(speed!!.toDouble() / limit!! * 20).toInt().coerceIn(0, 20) else 0
            val colour = if (live && speed!! >= limit!!) Color.rgb(255, 89, 89) else Color.rgb(243, 245, 32)
            val gap = 800f / 20
            repeat(20) { i ->
                val h = 80f * (.55f + (i * .45f / 19))
                paint.color = if (i < filled) colour else Color.rgb(45, 59, 53)
                canvas.drawRect(i * gap, 80f - h, i * gap + gap * .8f, 80f, paint)
            }
            return bitmap
        }

        /** One line under the gauge: the reading against the camera limit, or why there is none. */
        fun caption(reading: DrivingReadout): String = when {
            !reading.fresh -> reading.status
            reading.limit == "—" -> "${reading.speed} mph · camera limit unknown"
            else -> "${reading.speed} of ${reading.limit} mph camera limit"
        }
    }
}
