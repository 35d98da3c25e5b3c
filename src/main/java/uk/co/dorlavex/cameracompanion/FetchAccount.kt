/*
 * Fetches the current user via the client, converted with toAccount, else null.
 */
package uk.co.dorlavex.cameracompanion

internal class FetchAccount(
    private val client: CommunityClient
) {
    suspend operator fun invoke(): CommunityAccount? = client.me()?.let(::toAccount)
}
