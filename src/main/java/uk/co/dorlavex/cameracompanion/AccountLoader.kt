/*
 * Loads the current account from the client, throwing when none is returned.
 */
package uk.co.dorlavex.cameracompanion

private class AccountLoader(private val client: CommunityClient) {
    suspend operator fun invoke(): CommunityAccount = toAccount(client.me() ?: throw CommunityException("Sign in again"))
}
