package com.fenvevo.merchant.reader.autoreceipt;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;

import mg.a_2;

import platform.RemoteConfig;

/**
 * Returns a new AutoReceiptFeatureFlag on every get(). Nothing is cached here.
 */
public final class AutoReceiptFeatureFlag_Factory implements a_2<AutoReceiptFeatureFlag> {
  private final a_2<RemoteConfig> remoteConfigProvider;

  private final a_2<IdentityModel> identityModelProvider;

  public AutoReceiptFeatureFlag_Factory(a_2<RemoteConfig> remoteConfigProvider,
      a_2<IdentityModel> identityModelProvider) {
    this.remoteConfigProvider = remoteConfigProvider;
    this.identityModelProvider = identityModelProvider;
  }

  @Override
  public AutoReceiptFeatureFlag get() {
    // Remote config is read before the identity model.
    return newInstance(remoteConfigProvider.get(), identityModelProvider.get());
  }

  public static AutoReceiptFeatureFlag_Factory create(a_2<RemoteConfig> remoteConfigProvider,
      a_2<IdentityModel> identityModelProvider) {
    return new AutoReceiptFeatureFlag_Factory(remoteConfigProvider, identityModelProvider);
  }

  /**
   * Builds the flag from ready values and bypasses the providers.
   */
  public static AutoReceiptFeatureFlag newInstance(RemoteConfig remoteConfig,
      IdentityModel identityModel) {
    return new AutoReceiptFeatureFlag(remoteConfig, identityModel);
  }
}
