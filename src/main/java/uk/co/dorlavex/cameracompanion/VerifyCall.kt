/*
 * Submits the verification code and returns a status message.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState

internal class VerifyCall(
    private val client: CommunityClient,
    private val verificationState: MutableState<String>
) {
    /**
     * A null response yields "Sign in again"; otherwise the account's verified flag picks the
     * text.
     */
    suspend operator fun invoke(): String = client.verifyEmail(verificationState.value)?.let(::toAccount)
        ?.let { if (it.verified) "Email verified" else "That code was not accepted" } ?: "Sign in again"
}
