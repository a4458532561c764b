package com.fenvevo.merchant.reader.identitylib.helpers;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import mg.a_2;

/**
 * Each get() asks the provider for an IdentityModel and builds a new UserLoginStateProvider.
 * create stores the provider without calling it.
 */
public final class UserLoginStateProvider_Factory implements a_2 {
    private final a_2<IdentityModel> identityModelProvider;

    public UserLoginStateProvider_Factory(a_2<IdentityModel> identityModelProvider) {
        this.identityModelProvider = identityModelProvider;
    }

    @Override
    public UserLoginStateProvider get() {
        return newInstance(identityModelProvider.get());
    }

    public static UserLoginStateProvider_Factory create(a_2<IdentityModel> identityModelProvider) {
        return new UserLoginStateProvider_Factory(identityModelProvider);
    }

    public static UserLoginStateProvider newInstance(IdentityModel identityModel) {
        return new UserLoginStateProvider(identityModel);
    }
}
