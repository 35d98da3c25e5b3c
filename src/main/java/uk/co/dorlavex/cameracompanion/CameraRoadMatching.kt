package uk.co.dorlavex.cameracompanion

object CameraRoadMatching {
    /**
     * Cameras with road associations for the matched provider demand a freshly matched road among them.
     * Direction-only records still work when mapped geometry is unavailable.
     */
    fun accepts(camera: Camera, fix: Fix, match: RoadMatch?, now: Long): Boolean {
        // Direction is only checked at 2 m/s or more with a finite bearing. It needs one listed
        // bearing within 45 degrees.
        if (camera.travelBearings.isNotEmpty() &&
            (fix.speedMps ?: 0.0) >= 2.0 && fix.bearing?.isFinite() == true &&
            camera.travelBearings.none { Geo.difference(it, fix.bearing) <= 45.0 }
        ) return false
        if (camera.roads.isEmpty() || match == null || !match.usable(fix, now)) return true
        // A match from a provider the camera never lists cannot rule the camera out.
        val sameProvider = camera.roads.any { it.provider == match.road.provider }
        return !sameProvider || match.road in camera.roads
    }
}
