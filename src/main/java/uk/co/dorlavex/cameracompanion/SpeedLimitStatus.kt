package uk.co.dorlavex.cameracompanion

object SpeedLimitStatus {
    /**
     * Over only with a fresh reading and both figures known, and only above the limit: at the
     * limit is not over.
     */
    fun isOver(speed: Int?, limit: Int?, fresh: Boolean): Boolean =
        fresh && speed != null && limit != null && speed > limit
}
