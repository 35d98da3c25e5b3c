/*
 * Shows camera records on an osmdroid map inside Compose, or hands off to the Google map when that
 * is configured and has not asked to fall back. Incoming fixes, the follow and heading-up toggles
 * and the view's pixel height drive one effect that recentres and rotates the map and updates the
 * shared bearing. Camera data, the fix, that bearing and a counter bumped by scroll and zoom drive
 * a second, debounced effect that rebuilds every marker. Touch gestures switch following off and
 * the buttons switch it back on. In driving mode, panels over the map show the current speed and
 * the nearest camera.
 */
package uk.co.dorlavex.cameracompanion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import kotlin.math.abs
import kotlin.math.roundToInt
import java.util.Locale

@Composable
fun CameraMap(
    cameras: List<Camera>,
    fix: Fix?,
    onCamera: (Camera) -> Unit,
    modifier: Modifier = Modifier,
    driving: Boolean = false,
    nearby: Candidate? = null,
    demo: Boolean = false
) {
    // Saved with rememberSaveable, so once the Google map has requested the fallback, the osmdroid
    // map stays in use after configuration changes.
    var fallbackView by rememberSaveable { mutableStateOf(false) }
    // The Google map shows only in builds configured for it, until it asks to fall back here.
    if (BuildConfig.GOOGLE_MAPS_CONFIGURED && !fallbackView) {
        // The trailing lambda is the fallback request, and the return means no MapView is built
        // while the Google map is shown.
        GoogleCameraMap(cameras, fix, onCamera, modifier, driving, nearby, demo) { fallbackView = true }
        return
    }
    val context = LocalContext.current
    // Held with plain remember, so following returns to true after recreation, while headingUp is
    // restored from saved state.
    var following by remember { mutableStateOf(true) }
    var headingUp by rememberSaveable { mutableStateOf(true) }
    // The previous bearing is passed back into DrivingMapPolicy.heading on every run, so each new
    // value is computed from the last one.
    var bearing by remember { mutableDoubleStateOf(0.0) }
    // Pixel height of the map view, set by onSizeChanged and used for the heading-up centre
    // offset.
    var height by remember { mutableIntStateOf(0) }
    // Dark mode is inferred from the theme background, with luminance below 0.5 counting as night.
    val night = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Marker click listeners are created in earlier effect runs, so they read this holder to reach
    // the latest onCamera.
    val onCurrentCamera by rememberUpdatedState(onCamera)
    // Key for the marker effect, so that after a pan or zoom the nearest cameras are chosen again
    // around the new centre.
    var viewportRevision by remember { mutableIntStateOf(0) }
    // Built once and reused across recompositions; initial zoom comes from the fix speed and the
    // centre from the fix, or from fixed fallback coordinates when there is no fix.
    val map = remember { MapView(context).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        setTilesScaledToDpi(true)
        controller.setZoom(DrivingMapPolicy.zoom(fix?.speedMps))
        controller.setCenter(GeoPoint(fix?.latitude ?: 54.0, fix?.longitude ?: -2.5))
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle as well, so a new owner gets its own observer; disposal also detaches
    // the map.
    DisposableEffect(map, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            map.onDetach()
        }
    }
    DisposableEffect(map) {
        val listener = object : MapListener {
            // Only the counter matters here; both callbacks return false.
            override fun onScroll(event: ScrollEvent?): Boolean {
                viewportRevision++
                return false
            }
            override fun onZoom(event: ZoomEvent?): Boolean {
                viewportRevision++
                return false
            }
        }
        map.addMapListener(listener)
        // Down position of the current gesture, local to this effect and compared against on each
        // move.
        var touchX = 0f
        var touchY = 0f
        // Any real drag or second finger stops following the fix.
        map.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { touchX = event.x; touchY = event.y }
                MotionEvent.ACTION_MOVE -> {
                    // A move of more than 16 px on either axis counts as a drag, e.g. 10 px of
                    // jitter keeps following but 20 px stops it; stopAnimation halts an in-flight
                    // animateTo so the map does not keep gliding back to the fix.
                    if (abs(event.x - touchX) > 16f || abs(event.y - touchY) > 16f) {
                        following = false
                        map.controller.stopAnimation(false)
                    }
                }
                MotionEvent.ACTION_POINTER_DOWN -> {
                    following = false
                    map.controller.stopAnimation(false)
                }
            }
            // Returning false leaves the event to MapView, so panning and pinching still work.
            false
        }
        onDispose { map.removeMapListener(listener) }
    }
    // Whether the map has been placed on a fix yet; until then a cover is shown.
    var centered by remember { mutableStateOf(fix != null) }

    // Darkened, inverted tiles for dark colour schemes.
    LaunchedEffect(night) {
        // Re-run whenever night changes; a null filter restores the normal tile colours.
        map.overlayManager.tilesOverlay.setColorFilter(
            if (night) ColorMatrixColorFilter(floatArrayOf(-.25f,-.35f,-.10f,0f,225f,-.25f,-.35f,-.10f,0f,232f,-.25f,-.35f,-.10f,0f,229f,0f,0f,0f,1f,0f)) else null
        )
        map.invalidate()
    }

    // Re-runs on each new fix, on either toggle and on a size change, because height feeds the
    // centre offset.
    LaunchedEffect(fix, following, headingUp, height) {
        // The bearing is updated before the null and following checks, so the position arrow keeps
        // turning even when the camera is left alone.
        bearing = DrivingMapPolicy.heading(fix, bearing)
        fix ?: return@LaunchedEffect
        if (!following) return@LaunchedEffect
        val position = GeoPoint(fix.latitude, fix.longitude)
        // In heading-up mode the map is rotated by the negative bearing, so the direction of
        // travel points up the screen.
        val orientation = if (headingUp) -bearing.toFloat() else 0f
        // Shifts the fix off centre by 20% of the view height, e.g. 200 px on a 1000 px view;
        // north-up clears the offset.
        map.setMapCenterOffset(0, if (headingUp) (height * .20).toInt() else 0)
        if (!centered) {
            // First run: jump straight to the fix instead of animating.
            map.controller.setZoom(DrivingMapPolicy.zoom(fix.speedMps))
            map.setMapOrientation(orientation)
            map.controller.setCenter(position)
            centered = true
        } else {
            // Position, zoom and rotation move together in one 650 ms animation.
            map.controller.animateTo(position, DrivingMapPolicy.zoom(fix.speedMps), 650L, orientation)
        }
    }

    LaunchedEffect(fix, cameras, viewportRevision, bearing) {
        // Any key change cancels a run that is still waiting here, so a burst of scroll events
        // causes one rebuild after the last.
        delay(180)
        // Clearing the overlay list drops the previous camera markers and the position arrow; both
        // are rebuilt below.
        map.overlays.clear()
        val center = map.mapCenter
        // Only the 450 cameras nearest the current map centre are drawn, e.g. from 2,000 records
        // only the closest 450 get markers.
        cameras.sortedBy { GeoPoint(it.latitude, it.longitude).distanceToAsDouble(center) }.take(450).forEach { camera ->
            val marker = Marker(map).apply {
                position = GeoPoint(camera.latitude, camera.longitude)
                title = camera.name
                // Camera glyph: coloured disc with a body and lens outline.
                icon = BitmapDrawable(context.resources, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { b ->
                    val cv = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    // Records whose source is AppStore.PIN get a green disc and all others get
                    // amber.
                    p.color = if (camera.source == AppStore.PIN) Color.rgb(159, 203, 174) else Color.rgb(231, 182, 90)
                    cv.drawCircle(32f, 32f, 25f, p)
                    p.color = Color.rgb(21, 32, 31); p.style = Paint.Style.STROKE; p.strokeWidth = 4f
                    cv.drawRoundRect(18f, 22f, 46f, 43f, 4f, 4f, p)
                    cv.drawCircle(32f, 32f, 7f, p)
                })
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Returning true consumes the tap after reporting the camera.
                setOnMarkerClickListener { _, _ -> onCurrentCamera(camera); true }
            }
            map.overlays.add(marker)
        }
        // Added after the cameras, so the arrow is drawn above them.
        fix?.let { current ->
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(current.latitude, current.longitude)
                title = "Current position"
                icon = BitmapDrawable(context.resources, Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888).also { b ->
                    val cv = Canvas(b); val p = Paint(Paint.ANTI_ALIAS_FLAG)
                    val arrow = Path().apply {
                        moveTo(36f, 6f); lineTo(60f, 62f); lineTo(36f, 49f); lineTo(12f, 62f); close()
                    }
                    // The white stroke is drawn first and the blue fill over it, leaving a white
                    // rim around the arrow.
                    p.color = Color.WHITE; p.style = Paint.Style.STROKE; p.strokeWidth = 8f
                    p.strokeJoin = Paint.Join.ROUND; cv.drawPath(arrow, p)
                    p.style = Paint.Style.FILL; p.color = Color.rgb(40, 116, 230); cv.drawPath(arrow, p)
                })
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                // Drawn flat, so its rotation of minus the bearing is applied relative to the map.
                setFlat(true)
                rotation = -bearing.toFloat()
            })
        }
        map.invalidate()
    }

    BoxWithConstraints(modifier.clipToBounds()) {
        // Short, wide layouts, e.g. 300 dp tall by 700 dp wide, move the nearby panel to the top
        // centre at no more than 320 dp wide.
        val tiny = maxHeight < 320.dp && maxWidth > 600.dp
        // The factory returns the remembered view; each size change updates height, which re-runs
        // the recentring effect.
        AndroidView(factory = { map }, modifier = Modifier.fillMaxSize().onSizeChanged { height = it.height })
        Column(
            Modifier.align(Alignment.TopEnd).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Either press turns following back on; the label names the mode the button switches
            // to, and both buttons stay disabled until a fix exists.
            FilledTonalButton(
                onClick = {
                    following = true
                    headingUp = !headingUp
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = fix != null
            ) { Text(if (headingUp) "North up" else "Heading up") }
            if (!following) {
                Button(
                    onClick = { following = true },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = fix != null
                ) { Text("Follow") }
            }
        }
        if (driving) {
            // The speed turns red when SpeedLimitStatus.isOver accepts the rounded mph, the nearby
            // camera's limit and whether a fix exists; e.g. 13.4 m/s × 2.236936 = 29.97, shown as
            // 30.
            Surface(
                Modifier.align(Alignment.TopStart).padding(12.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Speed in mph; only finite, non-negative readings are shown.
                    Text(
                        fix?.speedMps?.takeIf { it.isFinite() && it >= 0.0 }?.let { (it * 2.236936).roundToInt().toString() } ?: "—",
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Medium,
                        color = if (SpeedLimitStatus.isOver(
                                fix?.speedMps?.takeIf { it.isFinite() && it >= 0.0 }?.let { (it * 2.236936).roundToInt() },
                                nearby?.camera?.speedMph,
                                fix != null
                            )
                        ) ComposeColor(0xFFFF5959) else MaterialTheme.colorScheme.onSurface
                    )
                    // Demo mode marks the reading as a sample.
                    Text(if (demo) "mph · sample" else "mph", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        if (driving) {
            Surface(
                if (tiny) {
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 12.dp)
                        .widthIn(max = 320.dp)
                } else {
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 12.dp, end = 12.dp, bottom = 44.dp)
                        .fillMaxWidth()
                },
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Row(
                    Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        val title = when {
                            fix == null -> "Waiting for GPS"
                            nearby == null -> "No nearby camera records"
                            else -> {
                                // Under 1 km the distance rounds to 10 m, e.g. 347 m → 34.7 → 35 →
                                // 350 m; otherwise miles to one decimal place, e.g. 2414 m → 1.5
                                // mi, with Locale.UK fixing the decimal point.
                                val distance = if (nearby.metres < 1000.0) {
                                    "${(nearby.metres / 10).roundToInt() * 10} m"
                                } else {
                                    String.format(Locale.UK, "%.1f mi", nearby.metres / 1609.344)
                                }
                                "${nearby.camera.type.label} · $distance"
                            }
                        }
                        Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
                        Text(
                            when {
                                fix == null -> "Speed and warnings resume with a fresh signal"
                                nearby == null -> "Keep following road signs"
                                else -> "Reported camera limit"
                            },
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The limit appears only when there is both a fix and a camera, with a dash
                    // for a camera that has no recorded limit.
                    if (fix != null && nearby != null) {
                        Text(
                            nearby.camera.speedMph?.toString() ?: "—",
                            fontSize = 32.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
        // The cover stays until the recentring effect first places the map on a fix, or from the
        // start if a fix was present at first composition.
        if (!centered) {
            Surface(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Waiting for GPS")
                }
            }
        }
    }
}
