/*
 * Tears down a MapView when a Compose DisposableEffect ends. dispose unhooks the lifecycle
 * observer, stops the map through stopMap, destroys the view and empties the marker map. The
 * started and resumed flags are shared Ref holders. stopMap clears them, so later calls skip
 * callbacks that were already made.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.Ref

private class MapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
    private val markers: MutableMap<String, Marker>,
    private val started: Ref.BooleanRef,
    private val resumed: Ref.BooleanRef,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first keeps later lifecycle events from reaching the map while it
        // is torn down.
        lifecycle.removeObserver(observer)
        stopMap(started, mapView, resumed)
        // onDestroy runs only after stopMap has paused and stopped the view.
        mapView.onDestroy()
        markers.clear()
    }
}

/**
 * Stops a started map, pausing it first if it is resumed, so the calls stay paired and in order.
 */
internal fun stopMap(started: Ref.BooleanRef, mapView: MapView, resumed: Ref.BooleanRef) {
    if (resumed.element) { mapView.onPause(); resumed.element = false }
    if (started.element) { mapView.onStop(); started.element = false }
}
