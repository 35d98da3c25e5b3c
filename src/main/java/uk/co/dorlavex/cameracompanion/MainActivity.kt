/*
 * Hosts the Compose UI for a driving companion and routes drive starts, permissions, import and
 * export through one activity. onCreate reads one-time welcome flags, restores rally, setup and
 * pending-drive state, and configures osmdroid tile storage. It then loads the AppStore on the IO
 * dispatcher and may auto-start a drive or check camera updates. setContent picks the loading,
 * tester access, mascot welcome, rally or main screen from Compose-backed fields, and layers a
 * notice dialog and the permission setup flow on top. A drive that cannot start yet is remembered
 * in pendingDrive, which the permission callback or finishSetup later clears, and loadError
 * carries every user-facing result or failure.
 */
package uk.co.dorlavex.cameracompanion

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate right after the store, and onStart and onStop check isInitialized before
     * using it.
     */
    private lateinit var mapLocation: MapLocation
    /**
     * Single message channel holding both failures and results such as import counts; CompanionApp
     * shows it on the main screen and an AlertDialog shows it in rally mode.
     */
    private var loadError: String? by mutableStateOf(null)
    /**
     * True only while an import coroutine is running, and passed to CompanionApp so it can show
     * progress.
     */
    private var importing: Boolean by mutableStateOf(false)
    /**
     * Selects RallyScreen and hides the system bars; it is restored from saved state first and
     * otherwise read from the "showRally" intent extra.
     */
    private var rally: Boolean by mutableStateOf(false)
    /**
     * Stays false until store.load() returns, and until then only the loading screen shows, with
     * no dialog and no permission setup.
     */
    private var initialLoadComplete: Boolean by mutableStateOf(false)
    /**
     * Inverted from the "completed" flag in the "tester-access" preferences, so the screen shows
     * until its callback writes that flag.
     */
    private var showTesterAccess: Boolean by mutableStateOf(false)
    private var showMascotWelcome: Boolean by mutableStateOf(false)
    /**
     * A plain field rather than Compose state because no composable reads it; it records a start
     * request that must wait for setup or a permission result, and it survives recreation through
     * onSaveInstanceState.
     */
    private var pendingDrive: Boolean = false
    // 0: setup done, 1: core permissions, 2: overlay permission
    private var setupStep: Int by mutableIntStateOf(0)
    /**
     * Its "completed" flag decides whether a fresh launch begins setup at step 1. It is lazy so
     * the lookup waits until the activity has a context, after construction.
     */
    private val setupPrefs by lazy { getSharedPreferences("permission-setup", Context.MODE_PRIVATE) }
    lateinit var store: AppStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The store must exist before the launch below and before setContent, both of which read
        // it.
        store = AppStore.get(this); mapLocation = MapLocation(this)
        getSharedPreferences("tester-access", Context.MODE_PRIVATE).run {
            showTesterAccess = !getBoolean("completed", false)
            showMascotWelcome = !getBoolean("mascot-completed", false)
        }
        // Saved state wins over the intent extra, so after recreation the user's own exit from
        // rally mode is kept.
        rally = savedInstanceState?.getBoolean("rally") ?: intent.getBooleanExtra("showRally", false)
        // A recreated activity resumes its saved step, while a fresh launch starts at step 1
        // unless setup was already marked completed.
        setupStep =
            if (savedInstanceState != null) savedInstanceState.getInt("setupStep") else if (!setupPrefs.getBoolean("completed", false)) 1 else 0
        pendingDrive = savedInstanceState?.getBoolean("pendingDrive") ?: false
        Configuration.getInstance().apply {
            userAgentValue = "CameraCompanion/${BuildConfig.VERSION_NAME} (${BuildConfig.APPLICATION_ID})"
            osmdroidBasePath = File(filesDir, "maps")
            osmdroidTileCache = File(cacheDir, "tiles")
            // Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, with the Long
            // literal keeping the product in Long arithmetic.
            expirationExtendedDuration = 7L * 24 * 60 * 60 * 1000
        }
        CameraUpdates.restoreStatus(this)
        CameraUpdates.schedule(this)
        // The data load runs on IO, and the flag updates afterwards happen back on the main thread
        // through lifecycleScope.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { store.load() }
            initialLoadComplete = true
            // Auto-start happens only on a fresh launch with tester access already done, so
            // recreation never starts a second drive. When setup is unfinished, the start is
            // deferred through pendingDrive and finishSetup runs it later.
            if (savedInstanceState == null && !showTesterAccess) {
                if (store.preferences.value.autoStart && !Session.state.value.active) {
                    if (setupStep == 0) startSession() else pendingDrive = true
                }
            }
            // The update check also runs only on a fresh launch, not after a configuration change.
            if (savedInstanceState == null && store.preferences.value.updateOnOpen) {
                withContext(Dispatchers.IO) {
                    CameraUpdates.check(this@MainActivity)
                }
            }
        }
        setContent {
            val preferences by store.preferences.collectAsStateWithLifecycle(); val drive by Session.state.collectAsStateWithLifecycle()
            val fix by mapLocation.fix.collectAsStateWithLifecycle()
            val status by mapLocation.status.collectAsStateWithLifecycle()
            // "Dark" forces dark and "System" follows the device setting. Any other value,
            // including "Light" or an unknown string, gives the light theme.
            val darkTheme = when (preferences.theme) { "Dark" -> true; "System" -> isSystemInDarkTheme(); else -> false }
            // Keyed on rally, so leaving rally mode runs onDispose and brings the bars back. While
            // the bars are hidden, a swipe shows them only for a moment.
            DisposableEffect(rally) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                if (rally) {
                    controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                }
                onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
            }
            // Runs after every successful composition, so the bar icon contrast follows theme
            // changes immediately.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
            }
            // The screen stays on only when keepAwake is set and a real or sample drive is
            // running. Any key change disposes first and clears the flag before it is evaluated
            // again.
            DisposableEffect(preferences.keepAwake, drive.active, drive.demo) {
                if (preferences.keepAwake && (drive.active || drive.demo)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            // A sample drive has no service: it moves while the main or rally screen shows it, and
            // ends when the state stops being a sample.
            LaunchedEffect(drive.demo) {
                // Changing drive.demo cancels this effect, which ends SampleDrive.run along with
                // it.
                if (drive.demo) SampleDrive(store).run()
            }
            CompanionTheme(preferences.theme) {
                // The branches set a fixed priority: loading, then tester access, then mascot
                // welcome, then rally, then the main app.
                if (!initialLoadComplete) LaunchLoadingScreen()
                else if (showTesterAccess) TesterAccessScreen(this) {
                    getSharedPreferences(
                        "tester-access",
                        Context.MODE_PRIVATE
                    ).edit { putBoolean("completed", true) }; showTesterAccess = false
                }
                else if (showMascotWelcome) MascotWelcomeScreen {
                    getSharedPreferences("tester-access", Context.MODE_PRIVATE).edit { putBoolean("mascot-completed", true) }
                    showMascotWelcome = false
                }
                else if (rally) RallyScreen(drive, ::startSession, {
                    // A sample drive has no service to stop, so it is ended by replacing the
                    // session state directly, while a real drive goes through stopSession.
                    if (drive.demo) Session.state.value =
                        DriveState(message = "Sample drive ended")
                    else stopSession()
                }, { rally = false })
                else {
                    CompanionApp(
                        fix,
                        status,
                        {
                            // Without fine location permission the user is sent to this app's
                            // settings page to grant it; otherwise they are sent to the device
                            // location settings.
                            if (ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) != PackageManager.PERMISSION_GRANTED
                            )
                                startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        "package:$packageName".toUri()
                                    )
                                )
                            else
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        },
                        store = store,
                        onStartDrive = ::startSession,
                        onStopDrive = ::stopSession,
                        onNavigate = ::navigate,
                        onImport = {
                            importer.launch(
                                arrayOf(
                                    "application/json",
                                    "text/plain",
                                    "application/octet-stream"
                                )
                            )
                        },
                        onExport = { exporter.launch("camera-companion-pins.json") },
                        message = loadError,
                        onDismissMessage = { loadError = null },
                        importing = importing
                    )
                }
                // The dialog is needed only in rally mode, because CompanionApp already shows
                // loadError through its message parameter.
                if (initialLoadComplete && !showTesterAccess && !showMascotWelcome && rally && loadError != null) {
                    AlertDialog(
                        onDismissRequest = { loadError = null },
                        confirmButton = { TextButton({ loadError = null }) { Text("Dismiss") } },
                        title = { Text("Notice") },
                        text = { Text(loadError.orEmpty()) })
                }
                // Drawn over whichever screen is active. The action opens the core permission
                // request at step 1 or the overlay settings at step 2. The skip advances step 1 to
                // step 2 and finishes setup from step 2.
                if (initialLoadComplete && !showTesterAccess && !showMascotWelcome && setupStep != 0) PermissionSetup(
                    setupStep,
                    {
                        if (setupStep == 1) requestCorePermissions() else overlaySetup.launch(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                "package:$packageName".toUri()
                            )
                        )
                    },
                    { if (setupStep == 1) setupStep = 2 else finishSetup() })
            }
        }
    }

    /**
     * Whatever the user chose in overlay settings, the current overlay grant is stored as
     * unlockedLockscreen and setup then finishes.
     */
    private val overlaySetup =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            store.save(
                store.preferences.value.copy(
                    unlockedLockscreen = Settings.canDrawOverlays(this)
                )
            )
            finishSetup()
        }
    /**
     * The grant map is ignored and fine location is re-checked directly. During setup,
     * pendingDrive is left for finishSetup to handle. For example, tapping start without
     * permission sets pendingDrive, and a grant here with setupStep 0 calls startSession again.
     */
    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Location updates restart only if the activity is visible, since onStop has stopped
            // them.
            if (AppVisibility.visible) mapLocation.start()
            when {
                setupStep == 1 -> setupStep = 2
                pendingDrive -> {
                    pendingDrive = false; if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) startSession()
                }
            }
            // This warning covers both the setup path and a deferred drive whenever fine location
            // is still denied.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) loadError =
                "Precise location is needed for your position and camera warnings. You can allow it in phone permissions."
        }
    private val importer =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // Because the try is used as an expression, loadError gets either the success
                // count or the failure text, and importing is reset on both paths.
                importing = true; lifecycleScope.launch {
                    loadError = try {
                        val count = withContext(Dispatchers.IO) {
                            // openInputStream can return null, and checkNotNull turns that into an
                            // exception that the catch below reports.
                            val input = checkNotNull(contentResolver.openInputStream(uri)) { "File could not be opened" }
                            store.importData(
                                input
                            )
                        }
                        "Imported $count cameras"
                    } catch (error: Exception) {
                        "Import failed: ${error.message ?: "choose another file"}"
                    }
                    importing = false
                }
            }
        }
    /**
     * The exported JSON is written through use, which closes the stream even if the write fails;
     * any failure is reported with one fixed message.
     */
    private val exporter =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null)
                lifecycleScope.launch {
                    loadError = try {
                        withContext(Dispatchers.IO) {
                            checkNotNull(contentResolver.openOutputStream(uri)) { "File could not be saved" }.use { output ->
                                output.write(
                                    store.exportPins().toByteArray()
                                )
                            }
                        }; "Saved your camera pins"
                    } catch (_: Exception) {
                        "Could not save pins. Try another folder."
                    }
                }
        }

    /**
     * Unlike onCreate, the rally flag comes only from the new intent, and auto-start and the
     * update check run on every new intent without a saved-state guard.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent); setIntent(intent); rally =
            intent.getBooleanExtra("showRally", false)
        if (store.preferences.value.autoStart && !Session.state.value.active) {
            if (setupStep == 0) startSession() else pendingDrive = true
        }
        if (store.preferences.value.updateOnOpen) {
            lifecycleScope.launch(Dispatchers.IO) {
                CameraUpdates.check(this@MainActivity)
            }
        }
    }

    /**
     * Setup is marked completed before location starts. A deferred drive runs only if fine
     * location is granted; otherwise it is dropped without a message.
     */
    private fun finishSetup() {
        setupStep = 0; setupPrefs.edit { putBoolean("completed", true) }; mapLocation.start()
        if (pendingDrive) {
            pendingDrive = false
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) startSession()
        }
    }

    /**
     * Fine and coarse location are always requested, and notification permission is added only on
     * API 33 and above, where it exists.
     */
    private fun requestCorePermissions() = permissions.launch(buildList {
        add(
            Manifest.permission.ACCESS_FINE_LOCATION
        ); add(Manifest.permission.ACCESS_COARSE_LOCATION); if (Build.VERSION.SDK_INT >= 33) add(
        Manifest.permission.POST_NOTIFICATIONS
    )
    }.toTypedArray())

    /**
     * The checks run in order. Empty camera data aborts with a message. Missing fine location
     * defers the drive and requests permissions. Missing notification permission only warns and
     * still starts the service.
     */
    private fun startSession() {
        if (store.cameras.isEmpty()) {
            loadError = "Camera data is not ready. Open Settings to check the data file."; return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDrive = true; requestCorePermissions(); return
        }
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) loadError =
            "Notifications are off. Enable them in phone settings to keep the Stop control in your notification drawer."
        // A failure to start the foreground service is reported through loadError instead of
        // crashing the activity.
        try {
            ContextCompat.startForegroundService(this, Intent(this, DrivingService::class.java))
        } catch (_: Exception) {
            loadError =
                "Could not start a driving session. Open the app and try again."
        }
    }

    private fun stopSession() {
        // The stop request is sent as an action to the running service, which handles its own
        // shutdown.
        startService(Intent(this, DrivingService::class.java).setAction(DrivingService.STOP))
    }
    private fun navigate(camera: Camera) {
        try {
            // For a camera at 51.5, -0.1 named "A1 North", this builds
            // geo:51.5,-0.1?q=51.5,-0.1(A1%20North), so a maps app drops a labelled pin there.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "geo:${camera.latitude},${camera.longitude}?q=${camera.latitude},${camera.longitude}(${Uri.encode(camera.name)})".toUri()
                )
            )
        } catch (_: ActivityNotFoundException) {
            loadError = "Install a maps app to open this camera location."
        }
    }

    override fun onStart() {
        // Visibility is set here so the permission callback knows whether location updates may
        // start.
        super.onStart(); AppVisibility.visible = true; if (::mapLocation.isInitialized) mapLocation.start()
    }

    /**
     * These are the three values onCreate restores on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("rally", rally)
        outState.putInt("setupStep", setupStep)
        outState.putBoolean("pendingDrive", pendingDrive)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Location stops and visibility clears when the activity leaves the screen, and a running
        // sample drive ends because nothing drives it in the background.
        if (::mapLocation.isInitialized) mapLocation.stop(); AppVisibility.visible =
            false; super.onStop(); if (Session.state.value.demo) Session.state.value =
        DriveState(message = "Sample drive ended")
    }
}
