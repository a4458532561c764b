/*
 * Decides whether the new auth login flow is used, and whether a user still on the old login may
 * be moved to it. It combines three sources: build checks from the config provider, login state
 * from LoginUtils and the stored preferences, and boolean flags from remote configuration.
 * isEnabled walks an ordered chain of exclusions before it falls back to the build check or a
 * local feature toggle. isRefactoredLoginEnabled adds a remote flag on top of that result. All
 * fields are final and nothing is cached, so every answer is recomputed from the collaborators on
 * each call.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;
import com.fenvevo.merchant.reader.identitylib.util.LoginUtils;
import com.fenvevo.merchant.reader.util.FeatureUtils;
import com.fenvevo.merchant.reader.util.StringUtils;

import analytics.RemoteConfiguration;

import javax.inject.Inject;

public class IdentityAuthLoginFeatureFlag {

    /**
     * Remote configuration identifier read by both per-merchant checks below.
     */
    private static final String LOGIN_2_0_OPTIONS_REMOTE_CONFIG_KEY = "login_2_0_options";

    private final ConfigProvider mConfigProvider;
    private final RemoteConfiguration mRemoteConfiguration;
    /**
     * May be null; every read in this class checks it first, and a null manager skips the
     * old-login and per-merchant branches of isEnabled and makes canMigrateToAuthLoginFlow return
     * false.
     */
    private final IdentityPreferencesManager mIdentityPreferencesManager;

    @Inject
    public IdentityAuthLoginFeatureFlag(
            ConfigProvider configProvider,
            RemoteConfiguration remoteConfiguration,
            IdentityPreferencesManager identityPreferencesManager) {
        mConfigProvider = configProvider;
        mRemoteConfiguration = remoteConfiguration;
        mIdentityPreferencesManager = identityPreferencesManager;
    }

    /**
     * We migrate old login users only if we can log in them immediately on start up (they don't
     * need login from login screen),
     * they are logged in on old flow and refactored_login_enabled and sso_login_migration_enabled
     * enabled.
     */
    public boolean canMigrateToAuthLoginFlow() {
        // Short-circuit order matters: the null check must come before getWasLastLoginOldLogin,
        // and the remote flags are read only once the local conditions hold. Whenever this returns
        // true, isEnabled returns false, because its first three conditions also send isEnabled
        // down an early false branch.
        return LoginUtils.canLogInImmediately() && mIdentityPreferencesManager != null &&
                mIdentityPreferencesManager.getWasLastLoginOldLogin() &&
                mRemoteConfiguration.boolForIdentifier("refactored_login_enabled") &&
                mRemoteConfiguration.boolForIdentifier("sso_login_migration_enabled");
    }

    public boolean isEnabled() {
        // Branches are tried in order and the first match wins. For example, an old-login user who
        // can log in immediately gets false even if their merchant would be enabled, and the
        // merchant-level disable check runs before the merchant-level enable check, so disable
        // takes precedence.
        if (mConfigProvider.isSdk() || mConfigProvider.isRegisterApp()) {
            return false;
        } else if (LoginUtils.canLogInImmediately()
                && mIdentityPreferencesManager != null
                && mIdentityPreferencesManager.getWasLastLoginOldLogin()) {
            // on start up user is logged in on old flow
            return false;
        } else if (mIdentityPreferencesManager != null
                && isAuthLoginDisabledForMerchant(mIdentityPreferencesManager.getLastLoggedInMerchantCode())) {
            return false;
        } else if (mIdentityPreferencesManager != null
                && isAuthLoginEnabledForMerchant(mIdentityPreferencesManager.getLastLoggedInMerchantCode())) {
            return true;
        } else {
            // Reached only when no earlier branch decided, which includes every call where the
            // preferences manager is null and the build is neither SDK nor register app.
            return isReleaseBuild()
                    || FeatureUtils.isFeatureEnabled("sumup_reader_module_auth_login");
        }
    }

    private boolean isAuthLoginDisabledForMerchant(final String merchantCode) {
        mRemoteConfiguration.remoteFeatureConfigurationForIdentifier(LOGIN_2_0_OPTIONS_REMOTE_CONFIG_KEY);

        // @todo: fix or refactor me
        return false;
    }

    private boolean isAuthLoginEnabledForMerchant(final String merchantCode) {
        mRemoteConfiguration.remoteFeatureConfigurationForIdentifier(LOGIN_2_0_OPTIONS_REMOTE_CONFIG_KEY);

        // @todo: fix or refactor me
        return false;
    }

    private boolean isReleaseBuild() {
        return StringUtils.equalsIgnoreCase("release", "release");
    }

    public boolean isRefactoredLoginEnabled() {
        // isEnabled runs first, so the remote refactored_login_enabled flag is consulted only for
        // users the chain in isEnabled lets through.
        return isEnabled() && mRemoteConfiguration
                .boolForIdentifier("refactored_login_enabled");
    }
}
