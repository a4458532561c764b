package com.fenvevo.identity.token

/**
 * Told when the session's tokens can no longer be refreshed.
 */
fun interface InvalidTokenHandler {
    fun onInvalidToken()
}
