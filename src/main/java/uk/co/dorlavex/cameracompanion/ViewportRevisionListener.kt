/*
 * Counts map scrolls and zooms into a Compose int state, so anything reading the revision is
 * invalidated whenever the viewport moves; the event details are ignored.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableIntState
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent

class ViewportRevisionListener(
    private val viewportRevision: MutableIntState,
) : MapListener {
    override fun onScroll(event: ScrollEvent): Boolean {
        viewportRevision.intValue = viewportRevision.intValue + 1
        return false
    }

    override fun onZoom(event: ZoomEvent): Boolean {
        viewportRevision.intValue = viewportRevision.intValue + 1
        return false
    }
}
