/*
 * Signs in with the email and password values, read at call time, and returns the mapped account
 * or null.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState

internal class LoginCall(
    private val client: CommunityClient,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>
) {
    suspend operator fun invoke(): CommunityAccount? = client.signIn(emailState.value, passwordState.value)?.let(::toAccount)
}
