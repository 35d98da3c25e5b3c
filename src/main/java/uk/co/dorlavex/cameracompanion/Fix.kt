package uk.co.dorlavex.cameracompanion

/**
 * One location reading. accuracy is in metres, age in seconds since the reading was taken, speed
 * in m/s and bearing in degrees; speed and bearing are null when the provider gave none.
 */
data class Fix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val age: Double,
    val speedMps: Double?,
    val bearing: Double?,
)
