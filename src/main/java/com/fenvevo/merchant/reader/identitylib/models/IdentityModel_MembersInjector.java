package com.fenvevo.merchant.reader.identitylib.models;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import ye.a_2;

/**
 * Injects IdentityModel by assigning its fields directly, so those fields must stay visible to
 * this package.
 */
public final class IdentityModel_MembersInjector implements a_2<IdentityModel> {
    private final mg.a_2<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider;

    private final mg.a_2<AuthManager> mAuthManagerProvider;

    private final mg.a_2<IdentityPreferencesManager> mIdentityPreferencesManagerProvider;

    public IdentityModel_MembersInjector(mg.a_2<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                         mg.a_2<AuthManager> mAuthManagerProvider,
                                         mg.a_2<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        this.mIdentityAuthLoginFeatureFlagProvider = mIdentityAuthLoginFeatureFlagProvider;
        this.mAuthManagerProvider = mAuthManagerProvider;
        this.mIdentityPreferencesManagerProvider = mIdentityPreferencesManagerProvider;
    }

    @Override
    public void injectMembers(IdentityModel instance) {
        // Every call asks each provider again, in the same order as IdentityModel_Factory.get().
        injectMIdentityAuthLoginFeatureFlag(instance, mIdentityAuthLoginFeatureFlagProvider.get());
        injectMAuthManager(instance, mAuthManagerProvider.get());
        injectMIdentityPreferencesManager(instance, mIdentityPreferencesManagerProvider.get());
    }

    /**
     * Returns the injector as the interface type; the providers are stored, not called.
     */
    public static a_2<IdentityModel> create(mg.a_2<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                            mg.a_2<AuthManager> mAuthManagerProvider,
                                            mg.a_2<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        return new IdentityModel_MembersInjector(mIdentityAuthLoginFeatureFlagProvider, mAuthManagerProvider, mIdentityPreferencesManagerProvider);
    }

    /**
     * Static setters let IdentityModel_Factory inject without building an injector. Each one
     * overwrites the current value, including with null.
     */
    public static void injectMAuthManager(IdentityModel instance, AuthManager mAuthManager) {
        instance.mAuthManager = mAuthManager;
    }

    public static void injectMIdentityAuthLoginFeatureFlag(IdentityModel instance,
                                                           IdentityAuthLoginFeatureFlag mIdentityAuthLoginFeatureFlag) {
        instance.mIdentityAuthLoginFeatureFlag = mIdentityAuthLoginFeatureFlag;
    }

    public static void injectMIdentityPreferencesManager(IdentityModel instance,
                                                         IdentityPreferencesManager mIdentityPreferencesManager) {
        instance.mIdentityPreferencesManager = mIdentityPreferencesManager;
    }
}
