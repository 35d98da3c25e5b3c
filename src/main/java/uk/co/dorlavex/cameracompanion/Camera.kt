/*
 * Holds one fixed camera's position, optional speed limit, kind, monitored travel bearings and
 * road associations, with defaults for omitted details.
 */
package uk.co.dorlavex.cameracompanion

data class Camera(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val speedMph: Int? = null,
    val name: String = "Fixed camera",
    val source: String = "OpenStreetMap",
    val type: CameraType = CameraType.UNKNOWN,
    val travelBearings: List<Double> = emptyList(),
    val roads: List<RoadIdentity> = emptyList(),
)
