/*
 * Sorts cameras by ascending Geo.distance from a centre point; every comparison calls the centre
 * lambda again, so a comparator built from a map follows the map's current position.
 */
package uk.co.dorlavex.cameracompanion

import com.google.android.gms.maps.GoogleMap
import org.osmdroid.api.IGeoPoint
import org.osmdroid.util.GeoPoint

class CameraDistanceComparator(private val centre: () -> IGeoPoint) : Comparator<Camera> {
    /**
     * Wraps a fixed point in a lambda so that every constructor feeds the same primary
     * constructor.
     */
    constructor(centre: IGeoPoint) : this({ centre })

    // Orders cameras by distance from the map's current centre.
    constructor(map: GoogleMap) : this({
        GeoPoint(
            map.cameraPosition.target.latitude,
            map.cameraPosition.target.longitude
        )
    })

    override fun compare(a: Camera, b: Camera): Int = compareValues(
        Geo.distance(centre().latitude, centre().longitude, a.latitude, a.longitude),
        Geo.distance(centre().latitude, centre().longitude, b.latitude, b.longitude),
    )
}
