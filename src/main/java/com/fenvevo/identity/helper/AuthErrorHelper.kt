/*
 * Translates AppAuth exceptions into the app's login-flow and token error types by comparing each
 * one against the library's predefined error constants, with a generic error for anything
 * unmatched.
 */
package com.fenvevo.identity.helper

import com.fenvevo.identity.auth.data.network.model.LoginFlowError
import com.fenvevo.identity.auth.data.network.model.TokenError
import javax.inject.Inject
import net.openid.appauth.AuthorizationException

internal open class AuthErrorHelper @Inject constructor() {

    /**
     * A null exception matches no constant, so it yields GenericError.
     */
    open fun getLoginFlowErrorFromException(e: AuthorizationException?): LoginFlowError {
        return when (e) {
            AuthorizationException.GeneralErrors.NETWORK_ERROR -> LoginFlowError.NetworkError
            AuthorizationException.GeneralErrors.ID_TOKEN_VALIDATION_ERROR -> LoginFlowError.InvalidToken
            else -> LoginFlowError.GenericError
        }
    }

    fun getTokenErrorFromException(ex: Exception): TokenError {
        return when (ex) {
            AuthorizationException.GeneralErrors.NETWORK_ERROR -> TokenError.NetworkError
            // A client error from the authorization request and an invalid token request both
            // count as unrecoverable; any exception that is not an AuthorizationException ends in
            // GenericError.
            AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR,
            AuthorizationException.TokenRequestErrors.INVALID_REQUEST -> TokenError.UnrecoverableError
            else -> TokenError.GenericError
        }
    }
}
