/*
 * Fetches community reports near the fix's latitude and longitude through the client.
 */
package uk.co.dorlavex.cameracompanion

private class ReportsLoader(
    private val client: CommunityClient,
    private val fix: Fix
) {
    suspend operator fun invoke(): List<CommunityReport> =
        client.nearbyReports(fix.latitude, fix.longitude)
}
