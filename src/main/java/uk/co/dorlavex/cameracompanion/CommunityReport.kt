/*
 * Holds one community report's category, coordinates, note, timestamps, vote counts and status as
 * an immutable value.
 */
package uk.co.dorlavex.cameracompanion

/**
 * Timestamps and status stay raw strings, so nothing here parses or validates them.
 */
data class CommunityReport(
    val id: String,
    val category: CommunityCategory,
    val latitude: Double,
    val longitude: Double,
    val note: String,
    val createdAt: String,
    val expiresAt: String,
    val confirmations: Int,
    val removals: Int,
    val status: String
)
