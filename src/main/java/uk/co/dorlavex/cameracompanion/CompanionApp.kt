package uk.co.dorlavex.cameracompanion

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val TABS = listOf("Map", "Drive", "Saved", "Settings", "Reports")

/**
 * The main screen: the Map, Drive, Saved, Settings and Reports tabs, and message as a dialog.
 */
@Composable
fun CompanionApp(
    fix: Fix?,
    status: String,
    onLocationSettings: () -> Unit,
    store: AppStore,
    onStartDrive: () -> Unit,
    onStopDrive: () -> Unit,
    onNavigate: (Camera) -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit,
    message: String?,
    onDismissMessage: () -> Unit,
    importing: Boolean,
) {
    var tab by rememberSaveable { mutableStateOf(TABS.first()) }
    val drive by Session.state.collectAsState()
    Scaffold(bottomBar = {
        NavigationBar {
            TABS.forEach {
                NavigationBarItem(selected = tab == it, onClick = { tab = it }, icon = { AppIcon(it) }, label = { Text(it) })
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (tab) {
                "Map" -> MapTab(fix, status, onLocationSettings, store, drive, onNavigate)
                "Drive" -> DriveTab(store, drive, onStartDrive, onStopDrive)
                "Saved" -> SavedTab(fix, store, onImport, onExport, importing)
                "Settings" -> SettingsTab(store, drive)
                else -> CommunityScreen(fix, drive.active)
            }
        }
    }
    message?.let {
        AlertDialog(
            onDismissRequest = onDismissMessage,
            confirmButton = { TextButton(onDismissMessage) { Text("OK") } },
            text = { Text(it) },
        )
    }
}

@Composable
private fun MapTab(fix: Fix?, status: String, onLocationSettings: () -> Unit, store: AppStore, drive: DriveState, onNavigate: (Camera) -> Unit) {
    val pins by store.pins.collectAsState()
    val info by store.dataInfo.collectAsState()
    val reports by CommunityMapReports.reports.collectAsState()
    var selected by remember { mutableStateOf<Camera?>(null) }
    // Community reports join the cameras as markers of their own source.
    val cameras = remember(pins, info, reports) {
        store.cameras + reports.map { Camera("report-${it.id}", it.latitude, it.longitude, name = it.category.label, source = "Community report") }
    }
    val driving = drive.active || drive.demo
    val shown = drive.fix.takeIf { driving } ?: fix
    Box(Modifier.fillMaxSize()) {
        CameraMap(cameras, shown, { selected = it }, Modifier.fillMaxSize(), driving, drive.nearby.firstOrNull(), drive.demo)
        if (shown == null) {
            Surface(Modifier.align(Alignment.BottomCenter).padding(16.dp), shape = MaterialTheme.shapes.large, tonalElevation = 3.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(status)
                    Button(onLocationSettings) { Text("Location settings") }
                }
            }
        }
    }
    selected?.let { camera ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { Button({ selected = null; onNavigate(camera) }) { Text("Navigate") } },
            dismissButton = { TextButton({ selected = null }) { Text("Close") } },
            title = { Text(camera.type.label) },
            text = {
                Column {
                    Text(camera.name)
                    Text(camera.speedMph?.let { "Camera limit $it mph" } ?: "Camera limit unknown")
                    Text("Source: ${camera.source}")
                }
            },
        )
    }
}

@Composable
private fun DriveTab(store: AppStore, drive: DriveState, onStartDrive: () -> Unit, onStopDrive: () -> Unit) {
    val preferences by store.preferences.collectAsState()
    val info by store.dataInfo.collectAsState()
    val now = SystemClock.elapsedRealtime()
    // A sample drive reads as a live one, as the widget preview does.
    val reading = DrivingReadout.from(if (drive.demo) drive.copy(active = true, demo = false) else drive, now)
    val monitoring = MonitoringStatus.from(drive, preferences, info, now)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(drive.message, style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(reading.speed, fontSize = 64.sp, color = if (reading.overLimit) Color(0xFFFF5959) else MaterialTheme.colorScheme.onSurface)
            Text(if (drive.demo) "mph · sample" else "mph")
        }
        Text(reading.camera, style = MaterialTheme.typography.titleMedium)
        Text("${reading.status}: ${reading.limit}")
        drive.lastWarning?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        Text(RallyWidget.telemetry(drive))
        HorizontalDivider()
        listOf(monitoring.gps, monitoring.data, monitoring.alerts).forEach {
            Text(it, color = if (monitoring.attention) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        when {
            drive.active -> Button(onStopDrive, Modifier.fillMaxWidth()) { Text("Stop driving") }
            drive.demo -> Button({ Session.state.value = DriveState(message = "Sample drive ended") }, Modifier.fillMaxWidth()) { Text("Stop sample drive") }
            else -> {
                Button(onStartDrive, Modifier.fillMaxWidth()) { Text("Start driving") }
                OutlinedButton(
                    { Session.state.value = DriveState(demo = true, message = "Sample drive") },
                    Modifier.fillMaxWidth(),
                    enabled = store.cameras.isNotEmpty(),
                ) { Text("Try a sample drive") }
            }
        }
    }
}

/**
 * Simulated fixes at 30 mph along a line past the first camera, published as the sample drive.
 */
class SampleDrive(private val store: AppStore) {
    suspend fun run() {
        val target = store.cameras.first()
        val start = SystemClock.elapsedRealtime()
        var step = 0
        while (Session.state.value.demo) {
            // From 800 m south of the camera, northwards past it, 13.4 m each second.
            val metres = -800.0 + step * 13.4
            val fix = Fix(target.latitude + metres / 111_320.0, target.longitude, 5f, 0.0, 13.4, 0.0)
            val now = SystemClock.elapsedRealtime()
            val state = Session.state.value
            Session.state.value = state.copy(
                fix = fix, fixReceivedAt = now,
                nearby = DrivingService.nearby(store.cameras, fix, store.preferences.value, now),
                miles = if (step == 0) 0.0 else state.miles + 13.4 / 1609.344,
                seconds = (now - start) / 1_000, maxMph = (13.4 * 2.236936).roundToInt(),
            )
            step = (step + 1) % 120
            delay(1_000)
        }
    }
}

@Composable
private fun SavedTab(fix: Fix?, store: AppStore, onImport: () -> Unit, onExport: () -> Unit, importing: Boolean) {
    val pins by store.pins.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Saved pins", style = MaterialTheme.typography.headlineSmall)
        Button({ fix?.let { error = runCatching { store.addPin(it.latitude, it.longitude) }.exceptionOrNull()?.message } }, enabled = fix != null) {
            Text("Save a pin here")
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (pins.isEmpty()) Text("No saved pins yet.")
        pins.forEach { pin ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${pin.name} · ${String.format(Locale.UK, "%.5f, %.5f", pin.latitude, pin.longitude)}", Modifier.weight(1f))
                TextButton({ store.removePin(pin.id) }) { Text("Remove") }
            }
        }
        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onExport, enabled = pins.isNotEmpty()) { Text("Export pins") }
            OutlinedButton(onImport, enabled = !importing) { Text(if (importing) "Importing…" else "Import camera file") }
        }
    }
}

@Composable
private fun SettingsTab(store: AppStore, drive: DriveState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences by store.preferences.collectAsState()
    val info by store.dataInfo.collectAsState()
    val updateMessage by CameraUpdates.message.collectAsState()
    val busy by CameraUpdates.busy.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        Text("Theme")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Light", "Dark", "System").forEach {
                FilterChip(preferences.theme == it, { store.save(preferences.copy(theme = it)) }, { Text(it) })
            }
        }
        Setting("Start a drive when the app opens", preferences.autoStart) { store.save(preferences.copy(autoStart = it)) }
        Setting("Check for camera data when the app opens", preferences.updateOnOpen) { store.save(preferences.copy(updateOnOpen = it)) }
        Setting("Keep the screen awake while driving", preferences.keepAwake) { store.save(preferences.copy(keepAwake = it)) }
        Setting("Speed camera alerts", preferences.speedAlerts) { store.save(preferences.copy(speedAlerts = it)) }
        Setting("Red-light camera alerts", preferences.redLightAlerts) { store.save(preferences.copy(redLightAlerts = it)) }
        Setting("Voice alerts", preferences.voice) { store.save(preferences.copy(voice = it)) }
        Text("Alert distance")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AlertDistance.yards.forEach {
                FilterChip(AlertDistance.selected(preferences.alertDistance) == it, { store.save(preferences.copy(alertDistance = it)) }, { Text("$it yd") })
            }
        }
        HorizontalDivider()
        Text("Camera data", style = MaterialTheme.typography.titleMedium)
        Text("${info.count} cameras · dated ${info.date.ifBlank { "unknown" }}")
        Text("${info.missingSpeed} without a recorded limit")
        info.warning?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        info.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(updateMessage)
        OutlinedButton({ scope.launch(Dispatchers.IO) { CameraUpdates.check(context) } }, enabled = !busy) { Text("Check now") }
        HorizontalDivider()
        AppUpdateCheck(context)
        HorizontalDivider()
        WidgetPreview(drive)
    }
}

@Composable
private fun Setting(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(value, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(value, null)
    }
}
