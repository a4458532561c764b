package com.fenvevo.identity.mfa;

import analytics.RemoteConfiguration;

import javax.inject.Provider;

public final class MfaRegistrationFeatureFlag_Factory implements Provider<MfaRegistrationFeatureFlag> {
  /**
   * Typed as RemoteConfiguration; the value is passed unchanged as the flag's constructor argument.
   */
  private final Provider<RemoteConfiguration> remoteConfigProvider;

  public MfaRegistrationFeatureFlag_Factory(Provider<RemoteConfiguration> remoteConfigProvider) {
    this.remoteConfigProvider = remoteConfigProvider;
  }

  @Override
  public MfaRegistrationFeatureFlag get() {
    // A new flag object is built per get(), wrapping whatever the Provider yields then.
    return newInstance(remoteConfigProvider.get());
  }

  public static MfaRegistrationFeatureFlag_Factory create(
      Provider<RemoteConfiguration> remoteConfigProvider) {
    return new MfaRegistrationFeatureFlag_Factory(remoteConfigProvider);
  }

  public static MfaRegistrationFeatureFlag newInstance(RemoteConfiguration remoteConfig) {
    return new MfaRegistrationFeatureFlag(remoteConfig);
  }
}
