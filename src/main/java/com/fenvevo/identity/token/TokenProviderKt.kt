/*
 * Turns the callback-based getToken into a suspending call that returns a non-null access token or
 * throws TokenException.
 */
@file:JvmName("TokenProviderKt")

package com.fenvevo.identity.token

import com.fenvevo.identity.auth.data.network.model.TokenError
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.Logger

internal suspend fun TokenProvider.getAccessToken(): String = suspendCancellableCoroutine { cont ->
    Logger.d("fetchAccessToken() called")
    getToken(object : TokenProvider.TokenCallback {
        override fun onSuccess(accessToken: String?) {
            Logger.i("fetched token")
            // A success with a null token is treated as a failure, so callers receive a non-null
            // String.
            if (accessToken == null) {
                Logger.w("Fetched token is null")
                cont.resumeWithException(TokenException("Fetched token is null"))
            } else {
                cont.resume(accessToken)
            }
        }

        override fun onError(e: TokenError?) {
            Logger.w("Unable to fetch token")
            // The TokenError is dropped here, and the exception carries only a fixed message.
            cont.resumeWithException(TokenException("Unable to fetch token"))
        }
    })
}
