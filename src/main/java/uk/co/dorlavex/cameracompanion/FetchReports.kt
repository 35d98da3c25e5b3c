/*
 * Asks the client for reports near the latitude and longitude of the given fix.
 */
package uk.co.dorlavex.cameracompanion

internal class FetchReports(
    private val client: CommunityClient,
    private val fix: Fix
) {
    suspend operator fun invoke(): List<CommunityReport> = client.nearbyReports(fix.latitude, fix.longitude)
}
