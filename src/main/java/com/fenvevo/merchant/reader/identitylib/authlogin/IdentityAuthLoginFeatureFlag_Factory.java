/*
 * Supplies IdentityAuthLoginFeatureFlag through javax.inject providers, keeping one provider per
 * constructor argument. Each get call pulls a value from all three providers and builds a new flag
 * object. create wraps providers into a factory. newInstance builds a flag directly from
 * already-resolved values, so a caller that already has concrete dependencies can skip the
 * providers. Every get returns a distinct flag, and whether its dependencies are shared depends
 * only on what the providers return.
 */
package com.fenvevo.merchant.reader.identitylib.authlogin;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.merchant.reader.identitylib.managers.IdentityPreferencesManager;

import analytics.RemoteConfiguration;

import javax.inject.Provider;

/**
 * Implements the raw Provider type, so code holding this as a plain Provider sees get return
 * Object, while calling get on the factory itself returns the concrete flag type.
 */
public final class IdentityAuthLoginFeatureFlag_Factory implements Provider {
    private final Provider<ConfigProvider> configProvider;

    private final Provider<RemoteConfiguration> remoteConfigProvider;

    private final Provider<IdentityPreferencesManager> identityPreferencesManagerProvider;

    public IdentityAuthLoginFeatureFlag_Factory(Provider<ConfigProvider> configProvider,
                                                Provider<RemoteConfiguration> remoteConfigProvider,
                                                Provider<IdentityPreferencesManager> identityPreferencesManagerProvider) {
        this.configProvider = configProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.identityPreferencesManagerProvider = identityPreferencesManagerProvider;
    }

    @Override
    public IdentityAuthLoginFeatureFlag get() {
        // Arguments are evaluated left to right, so the providers are queried in constructor
        // order: config, remote configuration, then preferences manager.
        return newInstance(configProvider.get(), remoteConfigProvider.get(), identityPreferencesManagerProvider.get());
    }

    public static IdentityAuthLoginFeatureFlag_Factory create(Provider<ConfigProvider> configProvider,
                                                              Provider<RemoteConfiguration> remoteConfigProvider,
                                                              Provider<IdentityPreferencesManager> identityPreferencesManagerProvider) {
        return new IdentityAuthLoginFeatureFlag_Factory(configProvider, remoteConfigProvider, identityPreferencesManagerProvider);
    }

    public static IdentityAuthLoginFeatureFlag newInstance(ConfigProvider configProvider,
                                                           RemoteConfiguration remoteConfig,
                                                           IdentityPreferencesManager identityPreferencesManager) {
        return new IdentityAuthLoginFeatureFlag(configProvider, remoteConfig, identityPreferencesManager);
    }
}
