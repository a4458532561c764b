package com.fenvevo.identity.mfa.data.signing.model

/**
 * Public key parameters in JWK form: kty, crv, x, y, kid.
 */
data class Spec(
    val kty: String,
    val crv: String? = null,
    val x: String? = null,
    val y: String? = null,
    val kid: String? = null
)
