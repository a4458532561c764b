/*
 * Declares how a public key's metadata and spec are registered with the server, optionally
 * authorized by a token.
 */
package com.fenvevo.identity.mfa.data

import com.fenvevo.base.network.ApiResponse
import com.fenvevo.identity.mfa.data.signing.KeyResponse
import com.fenvevo.identity.mfa.data.signing.model.MetaData
import com.fenvevo.identity.mfa.data.signing.model.Spec

interface MfaRepository {
    /**
     * Registers a new public key
     */
    suspend fun registerKey(
        data: MetaData,
        spec: Spec,
        token: String? = null
    ): ApiResponse<KeyResponse>
}
