package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun verifySignIn(client: CommunityClient, verification: MutableState<String>, message: MutableState<String>, creating: MutableState<Boolean>) {
    // Runs on the IO dispatcher; if verifyEmail throws, message and creating stay unchanged.
    val result = withContext(Dispatchers.IO) { client.verifyEmail(verification.value)?.let(::toAccount)?.displayName }
    message.value = "$result — you can now sign in"
    creating.value = false
}
