/*
 * Builds UserLoginStateProvider objects from an IdentityModel provider. get resolves the model and
 * passes it to newInstance, which calls the constructor, and create wraps a provider into a new
 * factory. Each get yields a new UserLoginStateProvider, holding whatever model the injected
 * provider returns at that moment.
 */
package com.fenvevo.merchant.reader.identitylib.helpers;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import javax.inject.Provider;

public final class UserLoginStateProvider_Factory implements Provider {
    private final Provider<IdentityModel> identityModelProvider;

    public UserLoginStateProvider_Factory(Provider<IdentityModel> identityModelProvider) {
        this.identityModelProvider = identityModelProvider;
    }

    @Override
    public UserLoginStateProvider get() {
        return newInstance(identityModelProvider.get());
    }

    public static UserLoginStateProvider_Factory create(Provider<IdentityModel> identityModelProvider) {
        return new UserLoginStateProvider_Factory(identityModelProvider);
    }

    public static UserLoginStateProvider newInstance(IdentityModel identityModel) {
        return new UserLoginStateProvider(identityModel);
    }
}
