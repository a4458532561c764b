package com.fenvevo.identity.token

import com.fenvevo.identity.auth.data.network.model.TokenError

interface TokenProvider {

    /**
     * Hands a fresh access token, or the reason there is none, to the callback.
     */
    fun getToken(callback: TokenCallback)

    interface TokenCallback {
        fun onSuccess(accessToken: String?)
        fun onError(e: TokenError?)
    }
}
