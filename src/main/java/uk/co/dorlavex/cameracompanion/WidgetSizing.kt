/*
 * Builds a widget's RemoteViews so the layout follows the widget's size. On Android 12 and later,
 * it hands the system a map from sizes to views: compact and tall variants at 250dp wide, plus a
 * wide compact variant at 400dp when wideLayout is given. On older versions, it reads the widget's
 * size options and builds a landscape/portrait pair. Every variant goes through render, which
 * picks the layout id and calls bind with the same compact flag.
 */
package uk.co.dorlavex.cameracompanion

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.util.SizeF
import android.widget.RemoteViews

object WidgetSizing {
    fun views(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        layout: (Boolean) -> Int,
        wideLayout: ((Boolean) -> Int)? = null,
        bind: (RemoteViews, Boolean) -> Unit
    ): RemoteViews =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The sizes are in dp. RemoteViews(Map) lets the system pick the variant that fits the
            // widget's current size.
            val sizes = linkedMapOf(
                SizeF(250f, 180f) to render(context, wideLayout, layout, bind, true),
                SizeF(250f, 300f) to render(context, wideLayout, layout, bind, false)
            )
            if (wideLayout != null) {
                sizes[SizeF(400f, 180f)] = render(context, wideLayout, layout, bind, true, true)
            }
            RemoteViews(sizes)
        } else {
            val options = manager.getAppWidgetOptions(id)
            // A height under 300 means compact. With the default of 320, neither is compact; a
            // minimum height of 180 makes the landscape view compact.
            val landscape = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 320) < 300
            val portrait = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 320) < 300
            RemoteViews(
                render(
                    context, wideLayout, layout, bind, landscape,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250) >= 400
                ),
                render(
                    context, wideLayout, layout, bind, portrait,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) >= 400
                )
            )
        }

    private fun render(
        context: Context,
        wideLayout: ((Boolean) -> Int)?,
        layout: (Boolean) -> Int,
        bind: (RemoteViews, Boolean) -> Unit,
        compact: Boolean,
        wide: Boolean = false
    ): RemoteViews {
        // The wide flag only counts when a wideLayout is supplied; otherwise the variant falls
        // back to layout(compact).
        val layoutId = if (wide && wideLayout != null) wideLayout(compact) else layout(compact)
        return RemoteViews(context.packageName, layoutId).also { bind(it, compact) }
    }
}
