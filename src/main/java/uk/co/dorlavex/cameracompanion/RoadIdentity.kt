package uk.co.dorlavex.cameracompanion

/**
 * A road segment as one map provider names it.
 */
data class RoadIdentity(val provider: String, val segment: String)
