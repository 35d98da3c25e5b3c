/*
 * Maps camera kinds to display labels and decides from two user toggles whether a kind applies;
 * COMBINED and UNKNOWN apply when either toggle is on, and unrecognised names parse to UNKNOWN.
 */
package uk.co.dorlavex.cameracompanion

enum class CameraType(val label: String) {
    SPEED("Speed camera"),
    RED_LIGHT("Red-light camera"),
    COMBINED("Red-light and speed camera"),
    UNKNOWN("Camera · type unknown");

    fun enabled(speed: Boolean, redLight: Boolean): Boolean = when (this) {
        SPEED -> speed
        RED_LIGHT -> redLight
        COMBINED, UNKNOWN -> speed || redLight
    }

    companion object {
        fun parse(value: String) = entries.firstOrNull {
            it.name.equals(value, ignoreCase = true)
        } ?: UNKNOWN
    }
}
