/*
 * Shows speed cameras on a Google MapView embedded in Compose, with a vehicle arrow that follows
 * the position, a speed readout and nearest-camera card while driving, and a fallback prompt if
 * the map never loads. The composable creates one MapView and ties its lifecycle calls to the host
 * lifecycle. Once getMapAsync hands over the GoogleMap, separate effects keyed on that object
 * apply styling, move the camera and rebuild markers. Camera idle events bump a counter, and that
 * counter re-runs the marker refresh for the new visible region. Marker taps reach onCamera only
 * when not driving or in demo mode.
 */
package uk.co.dorlavex.cameracompanion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.MapStyleOptions
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Map style JSON handed to MapStyleOptions, chosen by the night flag; both styles hide business
 * points of interest and transit.
 */
private const val DAY_STYLE = "[{\"featureType\":\"poi.business\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"transit\",\"stylers\":[{\"visibility\":\"off\"}]}]"
private const val NIGHT_STYLE = "[{\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#172321\"}]},{\"elementType\":\"labels.text.fill\",\"stylers\":[{\"color\":\"#c9d5ce\"}]},{\"elementType\":\"labels.text.stroke\",\"stylers\":[{\"color\":\"#172321\"}]},{\"featureType\":\"road\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#35433d\"}]},{\"featureType\":\"road.highway\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#77623d\"}]},{\"featureType\":\"water\",\"elementType\":\"geometry\",\"stylers\":[{\"color\":\"#102c39\"}]},{\"featureType\":\"poi.business\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"transit\",\"stylers\":[{\"visibility\":\"off\"}]}]"

/**
 * Screen state is split by lifetime. Following, heading-up and traffic use rememberSaveable, so
 * they survive configuration changes. The map handle, markers and load flags use remember and
 * start fresh with a new MapView.
 */
@Composable
internal fun GoogleCameraMap(
    cameras: List<Camera>, fix: Fix?, onCamera: (Camera) -> Unit, modifier: Modifier,
    driving: Boolean, nearby: Candidate?, demo: Boolean, onFallback: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The theme's background luminance decides night mode, so a dark theme switches to the dark
    // map style.
    val night = MaterialTheme.colorScheme.background.luminance() < 0.5f
    var following by rememberSaveable { mutableStateOf(true) }
    var headingUp by rememberSaveable { mutableStateOf(true) }
    var traffic by rememberSaveable { mutableStateOf(false) }
    var heading by remember { mutableDoubleStateOf(0.0) }
    var google by remember { mutableStateOf<GoogleMap?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var timedOut by remember { mutableStateOf(false) }
    // A counter rather than a value: each camera-idle event increments it, which restarts the
    // marker effect keyed on it.
    var viewport by remember { mutableIntStateOf(0) }
    // Listeners are set once inside getMapAsync, so they read these updated holders to see the
    // latest callback and flags instead of the values captured at registration.
    val currentOnCamera by rememberUpdatedState(onCamera)
    val currentDriving by rememberUpdatedState(driving)
    val currentDemo by rememberUpdatedState(demo)
    // Live camera markers keyed by camera id, so a refresh can reuse, move or remove them instead
    // of recreating all of them.
    val markers = remember { mutableMapOf<String, Marker>() }
    var vehicle by remember { mutableStateOf<Marker?>(null) }
    // Created once with a saved-state-free onCreate. The start camera comes from the position at
    // first composition: zoom 17 on it, or zoom 6 on fixed coordinates when there is none. Later
    // position changes move it only through the follow effect.
    val map = remember { MapView(context, GoogleMapOptions().camera(CameraPosition.fromLatLngZoom(LatLng(fix?.latitude ?: 54.0, fix?.longitude ?: -2.5), if (fix == null) 6f else 17f))).also { it.onCreate(null) } }
    // Declared before the lifecycle effect, so the map is destroyed only after it has been stopped.
    DisposableEffect(map) { onDispose { map.onDestroy() } }
    // The started/resumed flags keep MapView calls balanced. Resume implies start and stop implies
    // pause, so repeated or out-of-order lifecycle events never call onStart or onResume twice.
    DisposableEffect(map, lifecycle) {
        var started = false; var resumed = false
        fun start() { if (!started) { map.onStart(); started = true } }
        fun resume() { start(); if (!resumed) { map.onResume(); resumed = true } }
        fun pause() { if (resumed) { map.onPause(); resumed = false } }
        fun stop() { pause(); if (started) { map.onStop(); started = false } }
        val observer = LifecycleEventObserver { _, e -> when (e) {
            Lifecycle.Event.ON_START -> start(); Lifecycle.Event.ON_RESUME -> resume(); Lifecycle.Event.ON_PAUSE -> pause(); Lifecycle.Event.ON_STOP -> stop(); else -> Unit
        } }
        lifecycle.addObserver(observer)
        // Brings the map up to the host's current state at once, in case it is already started or
        // resumed when this effect runs.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) resume()
        else if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) start()
        map.getMapAsync { g ->
            google = g
            g.uiSettings.apply { isMapToolbarEnabled = false; isZoomControlsEnabled = false; isCompassEnabled = false }
            // Only user gestures turn following off. Camera moves made by this code or the API
            // leave it on.
            g.setOnCameraMoveStartedListener { if (it == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) following = false }
            g.setOnCameraIdleListener { viewport++ }
            g.setOnMapLoadedCallback { loaded = true }
            // Returning true consumes the tap, so the map's default marker behaviour does not run
            // even when the callback is skipped.
            g.setOnMarkerClickListener { m -> (m.tag as? Camera)?.let { if (!currentDriving || currentDemo) currentOnCamera(it) }; true }
        }
        onDispose { lifecycle.removeObserver(observer); markers.values.forEach { it.remove() }; markers.clear(); stop() }
    }
    // If loading finishes, the key change cancels the pending delay. If 15 seconds pass first,
    // timedOut stays true, but the prompt also requires loaded to be false.
    LaunchedEffect(loaded) { if (!loaded) { delay(15_000); timedOut = true } }
    LaunchedEffect(google, night, traffic) { google?.let { it.isTrafficEnabled = traffic; it.setMapStyle(MapStyleOptions(if (night) NIGHT_STYLE else DAY_STYLE)) } }
    // Re-runs on each new position or mode change. The previous heading is passed back to
    // DrivingMapPolicy.heading, and the single vehicle marker is created on first use and then
    // only moved and rotated.
    LaunchedEffect(google, fix, following, headingUp) {
        val g = google ?: return@LaunchedEffect
        heading = DrivingMapPolicy.heading(fix, heading)
        if (fix == null) { vehicle?.remove(); vehicle = null; return@LaunchedEffect }
        val point = LatLng(fix.latitude, fix.longitude)
        if (vehicle == null) vehicle = g.addMarker(MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(vehicleArrow())).anchor(.5f, .5f).flat(true).zIndex(10f))
        vehicle?.apply { position = point; rotation = heading.toFloat() }
        // Heading-up rotates the camera to the heading and tilts it 50° only while driving.
        // North-up keeps bearing and tilt at 0. Zoom comes from DrivingMapPolicy.zoom for the
        // current speed.
        if (following) g.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(point).zoom(DrivingMapPolicy.zoom(fix.speedMps).toFloat()).bearing(if (headingUp) heading.toFloat() else 0f).tilt(if (headingUp && driving) 50f else 0f).build()), 650, null)
    }
    LaunchedEffect(google, cameras, viewport) {
        // The 150 ms delay debounces: a new viewport or camera list restarts the effect and
        // cancels the pending run, so only the last one in a burst redraws.
        val g = google ?: return@LaunchedEffect; delay(150)
        // Only cameras inside the visible bounds get markers. The 300 kept are those with the
        // smallest squared latitude/longitude difference from the camera target.
        val bounds = g.projection.visibleRegion.latLngBounds
        // Nearest to the map centre first
        val visible = cameras.filter { bounds.contains(LatLng(it.latitude, it.longitude)) }.sortedBy { camera -> g.cameraPosition.target.let { t -> (camera.latitude - t.latitude) * (camera.latitude - t.latitude) + (camera.longitude - t.longitude) * (camera.longitude - t.longitude) } }.take(300)
        val ids = visible.mapTo(mutableSetOf(), Camera::id)
        // Copies the keys before removing, so the map is not modified while iterating its key set.
        markers.keys.toList().filter { it !in ids }.forEach { markers.remove(it)?.remove() }
        visible.forEach { camera ->
            val position = LatLng(camera.latitude, camera.longitude)
            // If addMarker yields null, that camera is skipped and nothing is stored for it.
            val marker = markers.getOrPut(camera.id) { g.addMarker(MarkerOptions().position(position).anchor(.5f, .5f)) ?: return@forEach }
            marker.position = position; marker.tag = camera; marker.title = camera.type.label
            // Marker hue by type: 0 for RED_LIGHT, 270 for COMBINED and 30 for every other type.
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(when (camera.type) { CameraType.RED_LIGHT -> 0f; CameraType.COMBINED -> 270f; else -> 30f }))
        }
    }
    BoxWithConstraints(modifier) {
        // Counts as landscape only when short (under 360 dp) and wide (over 500 dp). That keeps
        // the bottom inset small, since the info card is narrower there.
        val landscape = maxHeight < 360.dp && maxWidth > 500.dp
        val inset = if (driving && !landscape) 160 else 48
        // Bottom padding shifts the map's centre above the cards. For example, 160 dp at density
        // 2.75 gives 440 px.
        LaunchedEffect(google, landscape, driving) { google?.setPadding(0, 0, 0, (inset * context.resources.displayMetrics.density).roundToInt()) }
        AndroidView({ map }, Modifier.fillMaxSize())
        Column(Modifier.align(Alignment.TopEnd).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
            // The label names the mode the tap switches to. Toggling also re-enables following so
            // the new orientation takes effect.
            FilledTonalButton({ headingUp = !headingUp; following = true }, modifier = Modifier.heightIn(min = 48.dp)) { Text(if (headingUp) "North up" else "Heading up") }
            if (!driving) FilterChip(selected = traffic, onClick = { traffic = !traffic }, label = { Text("Stylised traffic") })
            // Shown only after a gesture stops following, and disabled until there is a position
            // to centre on.
            if (!following) Button({ following = true }, modifier = Modifier.heightIn(min = 48.dp), enabled = fix != null) { Text("Centre") }
        }
        if (driving) {
            // m/s to mph
            val speed = fix?.speedMps?.takeIf { it.isFinite() && it >= 0 }?.times(2.236936)?.roundToInt()
            // The speed turns red when SpeedLimitStatus.isOver reports the speed above the nearest
            // camera's recorded limit.
            Surface(Modifier.align(Alignment.TopStart).padding(12.dp), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(speed?.toString() ?: "—", fontSize = 48.sp, color = if (SpeedLimitStatus.isOver(speed, nearby?.camera?.speedMph, fix != null)) Color(0xFFFF5959) else MaterialTheme.colorScheme.onSurface); Text(if (demo) "mph · sample" else "mph", style = MaterialTheme.typography.labelMedium) } }
            // Distance shown in yards (0.9144 m each)
            Surface(Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 48.dp).widthIn(max = if (landscape) 360.dp else 600.dp).fillMaxWidth(), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) { Text(if (fix == null) "Waiting for GPS" else nearby?.let { "${it.camera.type.label} · ${(it.metres / 0.9144).roundToInt()} yd" } ?: "No nearby camera records", style = MaterialTheme.typography.titleMedium); Text(if (fix == null) "Warnings resume with a fresh signal" else nearby?.camera?.speedMph?.let { "Recorded camera limit: $it mph" } ?: "Follow road signs", style = MaterialTheme.typography.bodySmall) } }
        }
        // Appears only after the 15-second timeout with no load callback, and offers the
        // alternative map through onFallback.
        if (timedOut && !loaded) Surface(Modifier.align(Alignment.Center).padding(24.dp), shape = MaterialTheme.shapes.large) { Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) { Text("Google map hasn’t loaded. Check your connection or use the alternative map."); TextButton(onFallback) { Text("Switch to alternative map") } } }
    }
}

/**
 * The arrow's tip sits at the top centre, so rotation 0 points north. It is flat and
 * centre-anchored on the map. The white stroke is drawn first and the fill over it, leaving only
 * the outer half of the 7 px stroke as an outline.
 */
private fun vehicleArrow(): Bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888).also {
    val c = Canvas(it); val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val path = Path().apply { moveTo(36f, 5f); lineTo(61f, 63f); lineTo(36f, 50f); lineTo(11f, 63f); close() }
    p.color = Color.White.toArgb(); p.style = Paint.Style.STROKE; p.strokeWidth = 7f; p.strokeJoin = Paint.Join.ROUND; c.drawPath(path, p)
    p.color = 0xFF2874E6.toInt(); p.style = Paint.Style.FILL; c.drawPath(path, p)
}
