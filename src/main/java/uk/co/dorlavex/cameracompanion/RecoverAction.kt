/*
 * Runs the password-reset request on the IO dispatcher, then stores its message text in the
 * message state once back on the caller's context.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RecoverAction(
    private val client: CommunityClient,
    private val emailState: MutableState<String>,
    private val messageState: MutableState<String>
) {
    suspend operator fun invoke() {
        messageState.value = withContext(Dispatchers.IO) { RecoverCall(client, emailState)() }
    }
}
