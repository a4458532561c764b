/*
 * Pairs key metadata with its spec as the body of the registration POST.
 */
package com.fenvevo.identity.mfa.data.signing

import com.fenvevo.identity.mfa.data.signing.model.MetaData
import com.fenvevo.identity.mfa.data.signing.model.Spec

data class KeyRegisterRequest(
    val metadata: MetaData,
    val spec: Spec
)
