package uk.co.dorlavex.cameracompanion

import androidx.compose.runtime.MutableState

internal class RegisterCall(
    private val client: CommunityClient,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val nameState: MutableState<String>
) {
    /**
     * Field values are read when invoked, passed in email, password, name order.
     */
    suspend operator fun invoke(): CommunityRegistration = client.register(
        emailState.value,
        passwordState.value,
        nameState.value
    )
}
