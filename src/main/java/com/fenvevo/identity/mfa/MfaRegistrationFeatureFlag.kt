package com.fenvevo.identity.mfa

import analytics.RemoteConfiguration
import javax.inject.Inject

/**
 * Feature flag for deciding if we should register the mfa keys on login.
 */
internal class MfaRegistrationFeatureFlag @Inject constructor(
    private val remoteConfig: RemoteConfiguration,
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
