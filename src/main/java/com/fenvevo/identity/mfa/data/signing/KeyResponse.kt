/*
 * Server's reply to key registration: the submitted metadata and spec plus an id and a state.
 */
package com.fenvevo.identity.mfa.data.signing

import com.fenvevo.identity.mfa.data.signing.model.MetaData
import com.fenvevo.identity.mfa.data.signing.model.Spec

data class KeyResponse(
    val id: String,
    val metadata: MetaData,
    val spec: Spec,
    val state: String
)
