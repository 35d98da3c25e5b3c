package uk.co.dorlavex.cameracompanion

import com.google.android.gms.maps.GoogleMap

// Orders cameras by distance from the map's current centre.
private class CameraDistanceComparator(private val map: GoogleMap) : Comparator<Camera> {
    /**
     * The map's centre is read on every comparison, so the map must not move during a sort or the
     * order may become inconsistent.
     */
    override fun compare(a: Camera, b: Camera): Int = compareValues(
        Geo.distance(
            map.cameraPosition.target.latitude,
            map.cameraPosition.target.longitude,
            a.latitude,
            a.longitude
        ),
        Geo.distance(
            map.cameraPosition.target.latitude,
            map.cameraPosition.target.longitude,
            b.latitude,
            b.longitude
        )
    )
}
