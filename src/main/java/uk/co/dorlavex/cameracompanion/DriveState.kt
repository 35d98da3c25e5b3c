/*
 * Immutable drive snapshot: flags, latest fix and receipt time, nearby candidates, message and
 * trip totals; defaults describe idle.
 */
package uk.co.dorlavex.cameracompanion

data class DriveState(
    val active: Boolean = false,
    val demo: Boolean = false,
    val fix: Fix? = null,
    val fixReceivedAt: Long = 0L,
    val nearby: List<Candidate> = emptyList(),
    val message: String = "Ready when you are",
    val miles: Double = 0.0,
    val seconds: Long = 0L,
    val maxMph: Int = 0,
    val lastWarning: String? = null
)
