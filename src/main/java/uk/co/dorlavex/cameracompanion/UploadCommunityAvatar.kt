package uk.co.dorlavex.cameracompanion

/**
 * Unlike the other calls here, this adds no switch to the IO dispatcher.
 */
private suspend fun uploadCommunityAvatar(client: CommunityClient, bytes: ByteArray, type: String): CommunityAccount = client.uploadAvatar(bytes, type)
