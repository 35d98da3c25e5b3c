package uk.co.dorlavex.cameracompanion

import org.osmdroid.api.IGeoPoint

/**
 * Orders cameras nearest to centre first; both distances are recomputed on every comparison.
 */
class CameraDistanceComparator(private val centre: IGeoPoint) : Comparator<Camera> {
    override fun compare(a: Camera, b: Camera): Int = compareValues(
        Geo.distance(centre.latitude, centre.longitude, a.latitude, a.longitude),
        Geo.distance(centre.latitude, centre.longitude, b.latitude, b.longitude),
    )
}
