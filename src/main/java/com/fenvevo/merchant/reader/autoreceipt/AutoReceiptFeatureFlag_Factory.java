/*
 * Supplies AutoReceiptFeatureFlag instances through javax.inject. The remote configuration and
 * identity model providers are kept from construction, and each get call resolves both and hands
 * them to newInstance, which calls the flag's injectable constructor. create builds the factory
 * without touching either provider.
 */
package com.fenvevo.merchant.reader.autoreceipt;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import javax.inject.Provider;

import analytics.RemoteConfiguration;

public final class AutoReceiptFeatureFlag_Factory implements Provider<AutoReceiptFeatureFlag> {
  private final Provider<RemoteConfiguration> remoteConfigProvider;

  private final Provider<IdentityModel> identityModelProvider;

  public AutoReceiptFeatureFlag_Factory(Provider<RemoteConfiguration> remoteConfigProvider,
      Provider<IdentityModel> identityModelProvider) {
    this.remoteConfigProvider = remoteConfigProvider;
    this.identityModelProvider = identityModelProvider;
  }

  @Override
  public AutoReceiptFeatureFlag get() {
    // Remote configuration is resolved before the identity model, matching the constructor's
    // parameter order.
    return newInstance(remoteConfigProvider.get(), identityModelProvider.get());
  }

  public static AutoReceiptFeatureFlag_Factory create(Provider<RemoteConfiguration> remoteConfigProvider,
      Provider<IdentityModel> identityModelProvider) {
    return new AutoReceiptFeatureFlag_Factory(remoteConfigProvider, identityModelProvider);
  }

  public static AutoReceiptFeatureFlag newInstance(RemoteConfiguration remoteConfig,
      IdentityModel identityModel) {
    return new AutoReceiptFeatureFlag(remoteConfig, identityModel);
  }
}
