package com.fenvevo.identity.auth.data.network.model

/**
 * Why a token could not be had. UnrecoverableError means the session is gone.
 */
sealed class TokenError(val message: String) {
    object NetworkError : TokenError("Network error")
    object UnrecoverableError : TokenError("Unrecoverable error")
    object GenericError : TokenError("Generic error")
}
