/*
 * Undoes a map's lifecycle wiring when a Compose effect leaves: it stops lifecycle events reaching
 * the observer, then pauses the map and detaches it.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.views.MapView

class LifecycleMapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val map: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        map.onPause()
        map.onDetach()
    }
}
