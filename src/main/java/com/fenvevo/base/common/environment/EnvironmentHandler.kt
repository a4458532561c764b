package com.fenvevo.base.common.environment

/**
 * The identity server the library talks to: its Retrofit APIs and its OAuth issuer.
 */
class EnvironmentHandler(
    val identityUrl: String = DEFAULT_IDENTITY_URL,
) {
    companion object {
        const val DEFAULT_IDENTITY_URL = "https://oauth.posvendor.example/"
    }
}
