/*
 * Retrofit endpoint for posting key registrations, with a helper that builds the authorization
 * header map the repository passes in.
 */
package com.fenvevo.identity.mfa.data.signing

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface KeySigningApi {

    /**
     * Sends public key details to the server.
     */
    @POST("/api/v1/signing/keys")
    suspend fun registerKey(
        @HeaderMap headers: Map<String, String>,
        @Body request: KeyRegisterRequest
    ): Response<KeyResponse>

    companion object {
        // Puts the token in as it is, without any scheme prefix.
        fun headerMapWithAuth(token: String): HashMap<String, String> = hashMapOf("Authorization" to token)
    }
}
