/*
 * Holds a community user's display name, verification flag, score and avatar presence.
 */
package uk.co.dorlavex.cameracompanion

data class CommunityAccount(val displayName: String, val verified: Boolean, val score: Int, val hasAvatar: Boolean)
