/*
 * Fills the three injectable fields of an existing IdentityModel. injectMembers resolves the
 * feature flag, auth manager and preferences manager from its providers and assigns each one
 * through a static setter. Those setters write straight to the model's fields, so the fields must
 * be accessible from this package. IdentityModel_Factory calls the same setters right after it
 * constructs a model. Calling injectMembers again on the same instance overwrites all three fields
 * with freshly provided values.
 */
package com.fenvevo.merchant.reader.identitylib.models;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import dagger.MembersInjector;

public final class IdentityModel_MembersInjector implements MembersInjector<IdentityModel> {
    private final javax.inject.Provider<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider;

    private final javax.inject.Provider<AuthManager> mAuthManagerProvider;

    private final javax.inject.Provider<IdentityPreferencesManager> mIdentityPreferencesManagerProvider;

    public IdentityModel_MembersInjector(javax.inject.Provider<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                         javax.inject.Provider<AuthManager> mAuthManagerProvider,
                                         javax.inject.Provider<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        this.mIdentityAuthLoginFeatureFlagProvider = mIdentityAuthLoginFeatureFlagProvider;
        this.mAuthManagerProvider = mAuthManagerProvider;
        this.mIdentityPreferencesManagerProvider = mIdentityPreferencesManagerProvider;
    }

    @Override
    public void injectMembers(IdentityModel instance) {
        injectMIdentityAuthLoginFeatureFlag(instance, mIdentityAuthLoginFeatureFlagProvider.get());
        injectMAuthManager(instance, mAuthManagerProvider.get());
        injectMIdentityPreferencesManager(instance, mIdentityPreferencesManagerProvider.get());
    }

    /**
     * Returns the MembersInjector interface type, so callers depend only on that interface and not
     * on this class.
     */
    public static MembersInjector<IdentityModel> create(javax.inject.Provider<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                            javax.inject.Provider<AuthManager> mAuthManagerProvider,
                                            javax.inject.Provider<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        return new IdentityModel_MembersInjector(mIdentityAuthLoginFeatureFlagProvider, mAuthManagerProvider, mIdentityPreferencesManagerProvider);
    }

    /**
     * Each static setter assigns the given value as is, null included, with no checks. Any rule
     * that these fields be non-null must therefore be enforced by the caller or by the providers.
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
