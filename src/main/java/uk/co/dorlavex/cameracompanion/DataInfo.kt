/*
 * Immutable record of count, date, missingSpeed and optional error or warning text.
 */
package uk.co.dorlavex.cameracompanion

data class DataInfo(
    val count: Int = 0,
    val date: String = "",
    val missingSpeed: Int = 0,
    val error: String? = null,
    val warning: String? = null
)
