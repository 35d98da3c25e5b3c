package uk.co.dorlavex.cameracompanion

import android.content.ActivityNotFoundException
import android.content.Context
import android.media.MediaPlayer
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun FirstRunPage(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

@Composable
fun LaunchLoadingScreen() = FirstRunPage {
    CircularProgressIndicator()
    Text("Loading camera data…")
}

@Composable
fun TesterAccessScreen(activity: ComponentActivity, onContinue: () -> Unit) = FirstRunPage {
    Text("Tester access", style = MaterialTheme.typography.headlineMedium)
    Text("This is a test build of Camera Companion ${BuildConfig.VERSION_NAME}. Camera data may be incomplete: always follow road signs.")
    AppUpdateCheck(activity)
    TextButton({ openLink(activity, AppReleaseUpdates.WEBSITE_URL) }) { Text("Install instructions") }
    Button(onContinue, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Continue") }
}

@Composable
fun MascotWelcomeScreen(onContinue: () -> Unit) = FirstRunPage {
    val context = LocalContext.current
    Image(painterResource(R.drawable.mascot_traffic_pig), "Traffic pig", Modifier.size(160.dp))
    Text("Welcome aboard", style = MaterialTheme.typography.headlineMedium)
    Text("I'll keep an eye out for speed and red-light cameras while you drive.")
    Button({
        MediaPlayer.create(context, R.raw.button_oink)?.apply { setOnCompletionListener { it.release() }; start() }
        onContinue()
    }, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Let's go") }
}

/**
 * Step 1 asks for location and notifications, step 2 for drawing over other apps.
 */
@Composable
fun PermissionSetup(step: Int, onAllow: () -> Unit, onSkip: () -> Unit) = FirstRunPage {
    Text("Setup · step $step of 2", style = MaterialTheme.typography.labelLarge)
    if (step == 1) {
        Text("Location and notifications", style = MaterialTheme.typography.headlineMedium)
        Text("Precise location finds cameras near you; notifications keep the Stop control at hand while you drive.")
    } else {
        Text("Floating panel", style = MaterialTheme.typography.headlineMedium)
        Text("Allow drawing over other apps to keep speed and the next camera on screen while another app is open.")
    }
    Button(onAllow, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Allow") }
    OutlinedButton(onSkip, Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text("Skip") }
}

/**
 * Asks the update manifest for the newest release and offers it when newer than this build.
 */
@Composable
fun AppUpdateCheck(context: Context) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<String?>(null) }
    var release by remember { mutableStateOf<AppRelease?>(null) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedButton({
            result = "Checking for app updates…"
            scope.launch {
                release = null
                result = try {
                    val latest = withContext(Dispatchers.IO) { AppReleaseUpdates.latest() }
                    if (latest.versionCode > BuildConfig.VERSION_CODE) {
                        release = latest
                        "Version ${latest.versionName} is available."
                    } else "You have the newest version."
                } catch (_: Exception) {
                    "Could not check for app updates."
                }
            }
        }) { Text("Check for app updates") }
        result?.let { Text(it) }
        release?.let { TextButton({ openLink(context, it.apkUrl) }) { Text("Download ${it.versionName}") } }
    }
}

private fun openLink(context: Context, url: String) = try {
    AppReleaseUpdates.open(context, url)
} catch (_: ActivityNotFoundException) {
}
