package uk.co.dorlavex.cameracompanion

/**
 * A posted speed limit for one road.
 */
data class RoadLimit(val road: RoadIdentity, val mph: Int) {
    /**
     * The limit applies only while the fix is matched, usably, to this same road.
     */
    fun usable(match: RoadMatch?, fix: Fix, now: Long): Boolean =
        match != null && match.road == road && match.usable(fix, now)
}
