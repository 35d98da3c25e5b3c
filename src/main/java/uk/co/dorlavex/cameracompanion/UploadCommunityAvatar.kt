/*
 * Uploads avatar bytes with their type and turns the reply into an account.
 */
package uk.co.dorlavex.cameracompanion

internal suspend fun uploadCommunityAvatar(client: CommunityClient, bytes: ByteArray, type: String): CommunityAccount = toAccount(client.uploadAvatar(bytes, type))
