/*
 * Submits the auth form by either registering or signing in, doing the client call on the IO
 * dispatcher and writing the results into the shared states afterwards.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SubmitAuth(
    private val creatingState: MutableState<Boolean>,
    private val client: CommunityClient,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val accountState: MutableState<CommunityAccount?>
) {
    // Registers a new account while in creating mode, otherwise logs in.
    suspend operator fun invoke() {
        if (creatingState.value) {
            val result = withContext(Dispatchers.IO) {
                RegisterCall(client, emailState, passwordState, nameState)()
            }
            // Registration always sets the message, and sets the account even when it is null.
            messageState.value = result.message
            accountState.value = result.account
        } else {
            // Login leaves the message state unchanged and only replaces the account, possibly
            // with null.
            accountState.value = withContext(Dispatchers.IO) {
                LoginCall(client, emailState, passwordState)()
            }
        }
    }
}
