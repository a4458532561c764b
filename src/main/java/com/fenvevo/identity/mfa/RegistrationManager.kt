package com.fenvevo.identity.mfa

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

/**
 * Handle the generation of the signing keys and the registration at Meowsalot.
 */
interface RegistrationManager {

    /**
     * Generate key, register it at Meowsalot, store returned ID via [KeyManager]
     */
    suspend fun registerKey(token: String? = null)

    /**
     * Delete the signing keys and clear the stored key ID.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    suspend fun deleteKeys()
}
