package uk.co.dorlavex.cameracompanion

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * "Dark", "System" (following the phone) or, for any other value, light.
 */
@Composable
fun CompanionTheme(theme: String, content: @Composable () -> Unit) {
    val dark = when (theme) { "Dark" -> true; "System" -> isSystemInDarkTheme(); else -> false }
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme(primary = Color(0xFFE7B65A), background = Color(0xFF111918), surface = Color(0xFF15201F))
        else lightColorScheme(primary = Color(0xFF2874E6), secondary = Color(0xFF9FCBAE)),
        content = content,
    )
}
