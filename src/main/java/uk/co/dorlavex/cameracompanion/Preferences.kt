package uk.co.dorlavex.cameracompanion

/**
 * The user's settings. theme is "Light", "Dark" or "System"; alertDistance is in yards, one of
 * AlertDistance.yards. unlockedLockscreen records whether drawing over other apps was granted.
 */
data class Preferences(
    val theme: String = "System",
    val autoStart: Boolean = false,
    val updateOnOpen: Boolean = false,
    val keepAwake: Boolean = false,
    val speedAlerts: Boolean = true,
    val redLightAlerts: Boolean = true,
    val voice: Boolean = true,
    val alertDistance: Int = 200,
    val unlockedLockscreen: Boolean = false,
)
