/*
 * Shows an in-app Compose preview of three home-screen layouts: the 4×2 widget, the 3×3 floating
 * panel and the 4×4 Rally widget, picked with filter chips. One readout is built from the given
 * DriveState and feeds whichever layout is shown. The two widget layouts are filled by building
 * RemoteViews through WidgetPresentation and reapplying them onto a locally inflated view. The
 * preview then disables their action buttons. The floating panel's text fields are set directly.
 */
package uk.co.dorlavex.cameracompanion

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WidgetPreview(state: DriveState) {
    // The mode number picks the layout: 0 is 4×2, 1 is the floating panel and 2 is Rally; floating
    // and rally are shorthands for the last two.
    var mode by remember { mutableIntStateOf(0) }
    val floating = mode == 1
    val rally = mode == 2
    // The copy forces active = true and demo = false, so the readout is built as if driving,
    // whatever flags the incoming state carries. It is rebuilt with the current elapsed time on
    // every recomposition.
    val reading = DrivingReadout.from(state.copy(active = true, demo = false), SystemClock.elapsedRealtime())
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Widget preview · simulated", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = mode == 0, onClick = { mode = 0 }, label = { Text("4×2") })
            FilterChip(selected = floating, onClick = { mode = 1 }, label = { Text("3×3 floating") })
            FilterChip(selected = mode == 2, onClick = { mode = 2 }, label = { Text("4×4 Rally") })
        }
        // Keyed on the mode so a different layout is inflated whenever the mode changes
        key(mode) {
            // The floating panel is sized by its own content, while both widget layouts get a
            // fixed 320dp height.
            AndroidView(
                modifier = if (mode == 1) Modifier.fillMaxWidth().wrapContentHeight() else Modifier.fillMaxWidth().height(320.dp),
                factory = { context ->
                    LayoutInflater.from(context).inflate(
                        when {
                            mode == 2 -> R.layout.rally_widget
                            floating -> R.layout.floating_driving_panel
                            else -> R.layout.driving_widget
                        },
                        FrameLayout(context),
                        false
                    )
                },
                update = { root ->
                    if (rally) {
                        // The RemoteViews uses the same layout that the factory inflated, which
                        // key(mode) guarantees, so reapply can update the existing views in place
                        // instead of building new ones.
                        RemoteViews(root.context.packageName, R.layout.rally_widget).also {
                            WidgetPresentation.rally(it, state, reading, false)
                            it.reapply(root.context, root)
                        }
                        // These overrides come after reapply so the bound values cannot replace
                        // them. The action button becomes non-clickable and non-focusable, so the
                        // preview cannot trigger it.
                        root.findViewById<TextView>(R.id.rally_action_label).text = "Sample preview"
                        root.findViewById<View>(R.id.rally_action).apply {
                            isClickable = false
                            isFocusable = false
                        }
                    } else if (floating) {
                        // The floating panel is filled field by field from the readout, and its
                        // close button is hidden because there is no panel to close.
                        root.findViewById<TextView>(R.id.panel_header).text = "Sample preview"
                        root.findViewById<TextView>(R.id.panel_speed).text = reading.speed
                        root.findViewById<TextView>(R.id.panel_limit).text = reading.limit
                        root.findViewById<TextView>(R.id.panel_camera).text = reading.camera
                        root.findViewById<TextView>(R.id.panel_status).text = "Simulated movement · not live GPS"
                        root.findViewById<View>(R.id.panel_close).visibility = View.GONE
                    } else {
                        RemoteViews(root.context.packageName, R.layout.driving_widget).also {
                            WidgetPresentation.standard(it, state, reading, false)
                            it.reapply(root.context, root)
                        }
                        // The age field is hidden and the action button is relabelled and
                        // disabled, after the bound values have been applied.
                        root.findViewById<View>(R.id.widget_age).visibility = View.GONE
                        root.findViewById<TextView>(R.id.widget_action).text = "Sample preview"
                        root.findViewById<View>(R.id.widget_action).apply {
                            isClickable = false
                            isFocusable = false
                        }
                    }
                }
            )
        }
        // The note tells the user the preview changes nothing outside this screen.
        Text(
            "This uses the same layout as the real widget. It does not change your phone’s location, save a journey or show simulated readings on your home screen.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
