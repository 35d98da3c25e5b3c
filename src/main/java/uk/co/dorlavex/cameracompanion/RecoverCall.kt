/*
 * Requests a password reset for the entered email and returns text describing the result.
 */
package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState

internal class RecoverCall(
    private val client: CommunityClient,
    private val emailState: MutableState<String>
) {
    /**
     * A missing or non-string "message" entry falls back to the fixed notice.
     */
    suspend operator fun invoke(): String = client.requestPasswordReset(emailState.value)["message"] as? String
        ?: "If an account exists for that address, reset instructions have been sent."
}
