/*
 * Declares deleting, creating and reading an elliptic-curve key pair, and getting or setting its
 * id. The @Throws lists make the key store and I/O exceptions on deleteKeys and getPrivateKey
 * checked exceptions for Java callers.
 */
package com.fenvevo.identity.mfa

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

/**
 * The device's MFA signing key pair and the id the server gave it.
 */
interface KeyManager {

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun deleteKeys()

    /**
     * Reports the outcome as a Boolean instead of throwing.
     */
    fun generateKeyPair(): Boolean

    @Throws(
        CouldNotRetrieveKeyException::class,
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    fun getPrivateKey(): ECPrivateKey

    @Throws(CouldNotRetrieveKeyException::class)
    fun getPublicKey(): ECPublicKey

    /**
     * Nullable, so callers must handle a missing id.
     */
    fun getKeyId(): String?

    fun setKeyId(keyId: String)
}
