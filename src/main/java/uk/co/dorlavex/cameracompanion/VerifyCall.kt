package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState

internal class VerifyCall(
    private val client: CommunityClient,
    private val verificationState: MutableState<String>
) {
    /**
     * Reads the verification field at call time and returns the client's text.
     */
    suspend operator fun invoke(): String = client.verify(verificationState.value)
}
