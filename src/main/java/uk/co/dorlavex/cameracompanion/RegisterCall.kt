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
    suspend operator fun invoke(): CommunityRegistration = client.signup(
        emailState.value,
        passwordState.value,
        nameState.value
    ).let { CommunityRegistration("Account created. Check your email for a verification code.", it?.let(::toAccount)) }
}

/**
 * The outcome of creating an account: the message to show and the new, unverified account.
 */
internal data class CommunityRegistration(val message: String, val account: CommunityAccount?)
