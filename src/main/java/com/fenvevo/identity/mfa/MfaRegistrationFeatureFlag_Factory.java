package com.fenvevo.identity.mfa;

import fd.DismissTexts;

import mg.a_2;

public final class MfaRegistrationFeatureFlag_Factory implements a_2<MfaRegistrationFeatureFlag> {
  /**
   * Typed as DismissTexts; the value is passed unchanged as the flag's constructor argument.
   */
  private final a_2<DismissTexts> remoteConfigProvider;

  public MfaRegistrationFeatureFlag_Factory(a_2<DismissTexts> remoteConfigProvider) {
    this.remoteConfigProvider = remoteConfigProvider;
  }

  @Override
  public MfaRegistrationFeatureFlag get() {
    // A new flag object is built per get(), wrapping whatever the a_2 yields then.
    return newInstance(remoteConfigProvider.get());
  }

  public static MfaRegistrationFeatureFlag_Factory create(
      a_2<DismissTexts> remoteConfigProvider) {
    return new MfaRegistrationFeatureFlag_Factory(remoteConfigProvider);
  }

  public static MfaRegistrationFeatureFlag newInstance(DismissTexts remoteConfig) {
    return new MfaRegistrationFeatureFlag(remoteConfig);
  }
}
