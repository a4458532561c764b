/*
 * Registers a public key by wrapping the metadata and spec in one request body, posting it through
 * the signing API and turning the reply into an ApiResponse. Any exception on that path goes to
 * handleUnexpectedError instead of reaching the caller.
 */
package com.fenvevo.identity.mfa.data

import com.fenvevo.base.network.ApiResponse
import com.fenvevo.base.network.getResponseFromBody
import com.fenvevo.base.network.handleUnexpectedError
import com.fenvevo.identity.mfa.data.signing.KeyRegisterRequest
import com.fenvevo.identity.mfa.data.signing.KeyResponse
import com.fenvevo.identity.mfa.data.signing.KeySigningApi
import com.fenvevo.identity.mfa.data.signing.model.MetaData
import com.fenvevo.identity.mfa.data.signing.model.Spec
import javax.inject.Inject
import logging.Logger

class MfaRepositoryImpl @Inject constructor(
    private val keySigningApi: KeySigningApi
) : MfaRepository {

    override suspend fun registerKey(
        data: MetaData,
        spec: Spec,
        token: String?
    ): ApiResponse<KeyResponse> {
        Logger.d("registerKey() called with: metadata = $data, spec = $spec")
        return try {
            // A null or empty token sends no headers. Otherwise the token "abc" becomes the header
            // Authorization: abc, with nothing put in front of it.
            val headers = if (token.isNullOrEmpty()) emptyMap() else KeySigningApi.headerMapWithAuth(token)
            val response = keySigningApi.registerKey(headers, KeyRegisterRequest(data, spec))
            response.getResponseFromBody(KeyResponse::class.simpleName)
        } catch (e: Exception) {
            e.handleUnexpectedError()
        }
    }
}
