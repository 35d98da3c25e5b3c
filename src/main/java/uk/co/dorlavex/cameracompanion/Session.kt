package uk.co.dorlavex.cameracompanion

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The one drive of this process: DrivingService and the sample drive publish it; the screens,
 * widgets and car screens read it.
 */
object Session {
    val state = MutableStateFlow(DriveState())
}
