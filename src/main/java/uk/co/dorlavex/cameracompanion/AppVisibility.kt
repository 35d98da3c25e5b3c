package uk.co.dorlavex.cameracompanion

/**
 * Whether MainActivity is on screen, set by its onStart and onStop.
 */
object AppVisibility {
    @Volatile
    var visible = false
}
