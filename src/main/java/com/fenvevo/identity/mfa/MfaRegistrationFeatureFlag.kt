package com.fenvevo.identity.mfa

import javax.inject.Inject
import remoteconfig.RemoteConfig

/**
 * Feature flag for deciding if we should register the mfa keys on login.
 */
internal class MfaRegistrationFeatureFlag @Inject constructor(
    private val remoteConfig: RemoteConfig,
) {

    /**
     * Check if the feature is enabled or disabled by feature flag.
     */
    fun isEnabled(): Boolean = remoteConfig.boolForIdentifier(MFA_DEVICE_REGISTRATION)

    companion object {
        // This is the remote config key that is read; renaming it reads a different flag.
        private const val MFA_DEVICE_REGISTRATION = "mfa_device_registration"
    }
}
