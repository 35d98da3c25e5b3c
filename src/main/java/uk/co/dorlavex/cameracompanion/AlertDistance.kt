/*
 * Keeps alert distances to the three allowed yard values, falling back to 200, and converts yards
 * to metres.
 */
package uk.co.dorlavex.cameracompanion

object AlertDistance {
    val yards = listOf(100, 200, 300)

    fun selected(value: Int): Int = value.takeIf { it in yards } ?: 200

    fun metres(yards: Int): Double = yards * 0.9144
}
