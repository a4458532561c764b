package com.fenvevo.merchant.reader.identitylib.models;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import mg.a_2;

public final class IdentityModel_Factory implements a_2 {
    private final a_2<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider;

    private final a_2<AuthManager> mAuthManagerProvider;

    private final a_2<IdentityPreferencesManager> mIdentityPreferencesManagerProvider;

    public IdentityModel_Factory(a_2<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                 a_2<AuthManager> mAuthManagerProvider,
                                 a_2<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        this.mIdentityAuthLoginFeatureFlagProvider = mIdentityAuthLoginFeatureFlagProvider;
        this.mAuthManagerProvider = mAuthManagerProvider;
        this.mIdentityPreferencesManagerProvider = mIdentityPreferencesManagerProvider;
    }

    @Override
    public IdentityModel get() {
        // The model is built with its no-arg constructor, so its three fields stay null until the
        // injections below run. Nothing in the constructor can rely on them.
        IdentityModel instance = newInstance();
        // Same order as IdentityModel_MembersInjector.injectMembers: feature flag, auth manager,
        // preferences manager.
        IdentityModel_MembersInjector.injectMIdentityAuthLoginFeatureFlag(instance, mIdentityAuthLoginFeatureFlagProvider.get());
        IdentityModel_MembersInjector.injectMAuthManager(instance, mAuthManagerProvider.get());
        IdentityModel_MembersInjector.injectMIdentityPreferencesManager(instance, mIdentityPreferencesManagerProvider.get());
        return instance;
    }

    public static IdentityModel_Factory create(a_2<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                               a_2<AuthManager> mAuthManagerProvider,
                                               a_2<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        return new IdentityModel_Factory(mIdentityAuthLoginFeatureFlagProvider, mAuthManagerProvider, mIdentityPreferencesManagerProvider);
    }

    /**
     * Returns a model with no fields injected; callers using this directly must inject the members
     * themselves.
     */
    public static IdentityModel newInstance() {
        return new IdentityModel();
    }
}
