/*
 * Disposes a map's gesture hooks by clearing its touch listener entirely and removing the given
 * viewport listener.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapListenerDisposable(
    private val map: MapView,
    private val listener: ViewportRevisionListener,
) : DisposableEffectResult {
    override fun dispose() {
        map.setOnTouchListener(null)
        map.removeMapListener(listener)
    }
}
