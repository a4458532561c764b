/*
 * Registers a device signing key with the backend when the remote feature flag allows it and no
 * key ID is stored yet. registerKey gets or generates the EC public key through KeyManager. It
 * sends the key as a JWK-style spec, together with device metadata, to MfaRepository. On success
 * it stores the returned ID, which makes later calls skip registration. Both server outcomes are
 * reported through the tracker.
 */
package com.fenvevo.identity.mfa

import android.util.Base64
import com.fenvevo.base.common.config.model.DeviceInformation
import com.fenvevo.base.network.ApiResponse
import com.fenvevo.identity.mfa.data.MfaRepository
import com.fenvevo.identity.mfa.data.signing.KeyResponse
import com.fenvevo.identity.mfa.data.signing.model.MetaData
import com.fenvevo.identity.mfa.data.signing.model.Spec
import java.io.IOException
import java.math.BigInteger
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.interfaces.ECPublicKey
import javax.inject.Inject
import logging.Logger

internal class RegistrationManagerImpl @Inject constructor(
    private val keyManager: KeyManager,
    private val mfaRepository: MfaRepository,
    private val deviceInformation: DeviceInformation,
    private val tracker: RegistrationFlowPythiaTracking,
    private val mfaRegistrationFeatureFlag: MfaRegistrationFeatureFlag,
) : RegistrationManager {

    override suspend fun registerKey(token: String?) {
        if (!mfaRegistrationFeatureFlag.isEnabled() || !needToRegister()) {
            return
        }
        Logger.log("registerKey called")
        // If no key can be read or generated, nothing is sent and nothing is logged.
        getOrCreatePublicKey(create = true)?.let { publicKey ->
            val metaData = MetaData(
                name = getDeviceName(),
                classicDeviceId = deviceInformation.deviceId,
            )
            val spec = keyToSpec(publicKey)

            finishDeviceRegistration(
                token = token,
                result = mfaRepository.registerKey(metaData, spec, token),
            )
        }
    }

    private fun finishDeviceRegistration(
        token: String?,
        result: ApiResponse<KeyResponse>,
    ) {
        // A null or empty token gives afterLogin false.
        val registerAfterLogin = !token.isNullOrEmpty()

        when (result) {
            is ApiResponse.Error -> {
                // The logged error code is the hash code of the response object.
                tracker.logRegisterDevice(
                    afterLogin = registerAfterLogin,
                    success = false,
                    errorCode = result.hashCode(),
                    errorDescription = result.message,
                )
            }
            is ApiResponse.Success -> {
                keyManager.setKeyId(result.data.id)
                tracker.logRegisterDevice(
                    afterLogin = registerAfterLogin,
                    success = true,
                )
            }
        }
    }

    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    override suspend fun deleteKeys() {
        keyManager.deleteKeys()
    }

    internal fun getOrCreatePublicKey(create: Boolean = false): ECPublicKey? = try {
        keyManager.getPublicKey()
    } catch (exception: CouldNotRetrieveKeyException) {
        // With create set, generation is tried once and the key is read again with create false,
        // so a second failed read returns null instead of recursing further.
        if (create) {
            if (keyManager.generateKeyPair()) {
                getOrCreatePublicKey()
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * toByteArray gives two's-complement bytes: a P-256 coordinate with its top bit set is encoded
     * from 33 bytes, and a small one from fewer than 32.
     */
    internal fun keyToSpec(publicKey: ECPublicKey) = Spec(
        kty = KEY_TYPE_EC,
        crv = KEY_CURVE,
        x = publicKey.w.affineX.convertToBase64String(),
        y = publicKey.w.affineY.convertToBase64String(),
    )

    private fun needToRegister(): Boolean = keyManager.getKeyId().isNullOrEmpty()

    internal fun getDeviceName(): String {
        val name = deviceInformation.getUserDefinedDeviceName()
        // A blank but non-empty user-defined name is kept; only an empty name falls back to the
        // system device name.
        return name.ifEmpty { deviceInformation.getDeviceName() }
    }

    companion object {
        private const val KEY_CURVE = "P-256"
        private const val KEY_TYPE_EC = "EC"

        private fun BigInteger.convertToBase64String(): String =
            Base64.encodeToString(this.toByteArray(), Base64.NO_WRAP)
    }
}
