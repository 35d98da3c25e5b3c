/*
 * Decides when to fire one overspeed warning: speeding must last three seconds and warnings must
 * be a minute apart. After a warning fires, it stays disarmed until speed drops to the limit or
 * the road changes.
 */
package uk.co.dorlavex.cameracompanion

class OverspeedWarnings {
    private var lastWarning: Long? = null
    private var road: RoadIdentity? = null
    private var since: Long? = null
    private var armed = true

    fun reset() {
        since = null
        lastWarning = null
        road = null
        armed = true
    }

    fun shouldWarn(enabled: Boolean, fix: Fix, match: RoadMatch?, limit: RoadLimit?, now: Long): Boolean {
        val speed = fix.speedMps
        if (!enabled || limit == null || !limit.usable(match, fix, now) || speed == null || !speed.isFinite() || speed < 0) {
            // Keeps the last warning time so the cooldown still applies.
            since = null
            road = null
            armed = true
            return false
        }
        if (road != limit.road) {
            road = limit.road
            since = null
            armed = true
        }
        // Converts metres per second to mph; for example, 14 m/s is about 31.3 mph, which is over
        // a 30 limit.
        val mph = speed * 2.236936
        if (mph <= limit.mph) {
            since = null
            armed = true
            return false
        }
        if (!armed) return false
        if (since == null) since = now
        // A cooldown block leaves it armed, so continued speeding warns as soon as the minute has
        // passed.
        if (now - since!! < 3_000 || lastWarning?.let { now - it < 60_000 } == true) return false
        lastWarning = now
        armed = false
        return true
    }
}
