package com.fenvevo.identity.mfa.data.signing

import aj.a_2
import aj.j_2
import aj.o_2
import yi.t_2

interface KeySigningApi {

    /**
     * Sends public key details to the server.
     */
    @o_2("/api/v1/signing/keys")
    suspend fun registerKey(
        @j_2 headers: Map<String, String>,
        @a_2 request: KeyRegisterRequest
    ): t_2<KeyResponse>

    companion object {
        // Returns a new mutable map holding only Authorization, set to the token verbatim.
        fun headerMapWithAuth(token: String): HashMap<String, String> = hashMapOf("Authorization" to token)
    }
}
