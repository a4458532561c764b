/*
 * Creates PaxStoneMigrationPreferencesManager instances from two providers, one for
 * SharedPreferences and one for IdentityModel. get resolves both and delegates to newInstance,
 * which can also be used on its own when both values are already available. create is the static
 * way to build the factory from providers. Each get returns a new manager.
 */
package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.SharedPreferences;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import javax.inject.Provider;

public final class PaxStoneMigrationPreferencesManager_Factory implements Provider {
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    private final Provider<IdentityModel> identityModelProvider;

    public PaxStoneMigrationPreferencesManager_Factory(Provider<SharedPreferences> sharedPreferencesProvider,
                                                       Provider<IdentityModel> identityModelProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
        this.identityModelProvider = identityModelProvider;
    }

    @Override
    public PaxStoneMigrationPreferencesManager get() {
        // SharedPreferences is fetched before IdentityModel because Java evaluates arguments left
        // to right, matching the constructor's parameter order.
        return newInstance(sharedPreferencesProvider.get(), identityModelProvider.get());
    }

    public static PaxStoneMigrationPreferencesManager_Factory create(Provider<SharedPreferences> sharedPreferencesProvider,
                                                                     Provider<IdentityModel> identityModelProvider) {
        return new PaxStoneMigrationPreferencesManager_Factory(sharedPreferencesProvider, identityModelProvider);
    }

    public static PaxStoneMigrationPreferencesManager newInstance(SharedPreferences sharedPreferences,
                                                                  IdentityModel identityModel) {
        return new PaxStoneMigrationPreferencesManager(sharedPreferences, identityModel);
    }
}
