/*
 * Builds IdentityPreferencesManager around a SharedPreferences provider. get fetches the
 * preferences and hands them to newInstance, which calls the constructor, and create builds the
 * factory from a provider. Each get returns a new manager, and newInstance can be called alone
 * when a SharedPreferences object is already at hand.
 */
package com.fenvevo.merchant.reader.identitylib.managers;

import android.content.SharedPreferences;

import javax.inject.Provider;

public final class IdentityPreferencesManager_Factory implements Provider {
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    public IdentityPreferencesManager_Factory(Provider<SharedPreferences> sharedPreferencesProvider) {
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    @Override
    public IdentityPreferencesManager get() {
        return newInstance(sharedPreferencesProvider.get());
    }

    public static IdentityPreferencesManager_Factory create(Provider<SharedPreferences> sharedPreferencesProvider) {
        return new IdentityPreferencesManager_Factory(sharedPreferencesProvider);
    }

    public static IdentityPreferencesManager newInstance(SharedPreferences sharedPreferences) {
        return new IdentityPreferencesManager(sharedPreferences);
    }
}
