package uk.co.dorlavex.cameracompanion

/**
 * The road a fix was matched to, at matchedAt on the elapsedRealtime clock.
 */
data class RoadMatch(val road: RoadIdentity, val matchedAt: Long) {
    /**
     * Usable only for a valid fix and for 10 s after matching; a match time later than now is
     * stale too.
     */
    fun usable(fix: Fix, now: Long): Boolean = WarningEngine().valid(fix) && now - matchedAt in 0..10_000
}
