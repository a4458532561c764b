/*
 * Builds IdentityModel with a no-argument constructor and then field injection. get creates the
 * bare instance, then sets its feature-flag, auth-manager and preferences-manager fields through
 * the static setters of IdentityModel_MembersInjector. The three providers exist only to supply
 * those field values on each get. Because the fields are filled after construction, the
 * IdentityModel constructor cannot rely on them. An instance taken from newInstance alone has none
 * of them set by this factory.
 */
package com.fenvevo.merchant.reader.identitylib.models;

import com.fenvevo.identity.auth.AuthManager;
import com.fenvevo.merchant.reader.identitylib.authlogin.IdentityAuthLoginFeatureFlag;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import javax.inject.Provider;

public final class IdentityModel_Factory implements Provider {
    private final Provider<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider;

    private final Provider<AuthManager> mAuthManagerProvider;

    private final Provider<IdentityPreferencesManager> mIdentityPreferencesManagerProvider;

    public IdentityModel_Factory(Provider<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                 Provider<AuthManager> mAuthManagerProvider,
                                 Provider<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        this.mIdentityAuthLoginFeatureFlagProvider = mIdentityAuthLoginFeatureFlagProvider;
        this.mAuthManagerProvider = mAuthManagerProvider;
        this.mIdentityPreferencesManagerProvider = mIdentityPreferencesManagerProvider;
    }

    @Override
    public IdentityModel get() {
        // The instance is returned only after all three fields are set, so callers of get never
        // receive a partly injected model; each provider is queried once per call.
        IdentityModel instance = newInstance();
        IdentityModel_MembersInjector.injectMIdentityAuthLoginFeatureFlag(instance, mIdentityAuthLoginFeatureFlagProvider.get());
        IdentityModel_MembersInjector.injectMAuthManager(instance, mAuthManagerProvider.get());
        IdentityModel_MembersInjector.injectMIdentityPreferencesManager(instance, mIdentityPreferencesManagerProvider.get());
        return instance;
    }

    public static IdentityModel_Factory create(Provider<IdentityAuthLoginFeatureFlag> mIdentityAuthLoginFeatureFlagProvider,
                                               Provider<AuthManager> mAuthManagerProvider,
                                               Provider<IdentityPreferencesManager> mIdentityPreferencesManagerProvider) {
        return new IdentityModel_Factory(mIdentityAuthLoginFeatureFlagProvider, mAuthManagerProvider, mIdentityPreferencesManagerProvider);
    }

    public static IdentityModel newInstance() {
        return new IdentityModel();
    }
}
