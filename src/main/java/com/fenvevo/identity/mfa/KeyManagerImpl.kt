/*
 * Manages one elliptic-curve signing key pair kept in the Android Keystore under a fixed alias,
 * and stores the server-issued key ID through IdentityStorage. Each key getter opens the keystore
 * again and reads the entry back, choosing the lookup by API level. Lookup failures of any kind
 * surface as CouldNotRetrieveKeyException, which RegistrationManagerImpl treats as "no usable
 * key". deleteKeys removes the keystore entry before clearing the stored ID.
 */
package com.fenvevo.identity.mfa

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.fenvevo.identity.auth.data.storage.IdentityStorage
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.inject.Inject

internal class KeyManagerImpl @Inject constructor(
    private val identityStorage: IdentityStorage,
) : KeyManager {

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override fun deleteKeys() {
        val keyStore = KeyStore.getInstance(KEYSTORE)
        // The keystore must be loaded before any access; the Android provider takes null because
        // it has no stream or password.
        keyStore.load(null)
        keyStore.deleteEntry(KEY_ALIAS)
        // If deleteEntry throws, this line is never reached and the stored ID stays.
        identityStorage.clearKeyId()
    }

    /**
     * Any exception is swallowed and reported only as false, so the cause is lost.
     */
    override fun generateKeyPair(): Boolean = try {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            KEYSTORE,
        )
        // The key is P-256 under its prime256v1 name, and it may only sign, using SHA-256 or
        // SHA-384 digests.
        keyPairGenerator.initialize(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN,
            )
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384)
                .setAlgorithmParameterSpec(ECGenParameterSpec(P_256_ALGO))
                .build(),
        )
        keyPairGenerator.generateKeyPair()
        true
    } catch (exception: Exception) {
        false
    }

    @Throws(
        CouldNotRetrieveKeyException::class,
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
    )
    override fun getPrivateKey(): ECPrivateKey {
        val keyStore = KeyStore.getInstance(KEYSTORE)
        keyStore.load(null)
        try {
            // From API 28 the private key is read directly; older versions go through the full
            // PrivateKeyEntry.
            val privateKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                keyStore.getKey(KEY_ALIAS, null) as PrivateKey
            } else {
                (keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry).privateKey
            }
            return privateKey as ECPrivateKey
        } catch (exception: Exception) {
            // The failure itself is wrapped, so the reason is kept even for a failed cast of a
            // missing key.
            throw CouldNotRetrieveKeyException(exception)
        }
    }

    /**
     * Only the lookups inside the try are wrapped; errors from getInstance or load escape as they
     * are.
     */
    @Throws(CouldNotRetrieveKeyException::class)
    override fun getPublicKey(): ECPublicKey {
        KeyStore.getInstance(KEYSTORE).run {
            load(null)
            try {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // A missing alias gives a null certificate, so reading publicKey throws and is
                    // wrapped below like any other failure.
                    getCertificate(KEY_ALIAS).publicKey as ECPublicKey
                } else {
                    val entry = getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
                    entry.certificate.publicKey as ECPublicKey
                }
            } catch (exception: Exception) {
                throw CouldNotRetrieveKeyException(exception)
            }
        }
    }

    /**
     * A null or empty result means no key is registered yet.
     */
    override fun getKeyId(): String? = identityStorage.getKeyId()

    override fun setKeyId(keyId: String) = identityStorage.setKeyId(keyId)

    companion object {

        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "MFA"
        private const val P_256_ALGO = "prime256v1"
    }
}
