package com.fenvevo.identity.mfa;

import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.identity.mfa.data.MfaRepository;

import mg.a_2;

/**
 * Declares KeyManager and RegistrationFlowPythiaTracking rather than their Impl classes, so which
 * implementation arrives depends on how those a_2 objects are supplied.
 */
public final class RegistrationManagerImpl_Factory implements a_2<RegistrationManagerImpl> {
  private final a_2<KeyManager> keyManagerProvider;

  private final a_2<MfaRepository> mfaRepositoryProvider;

  private final a_2<DeviceInformation> deviceInformationProvider;

  private final a_2<RegistrationFlowPythiaTracking> trackerProvider;

  private final a_2<MfaRegistrationFeatureFlag> mfaRegistrationFeatureFlagProvider;

  public RegistrationManagerImpl_Factory(a_2<KeyManager> keyManagerProvider,
      a_2<MfaRepository> mfaRepositoryProvider,
      a_2<DeviceInformation> deviceInformationProvider,
      a_2<RegistrationFlowPythiaTracking> trackerProvider,
      a_2<MfaRegistrationFeatureFlag> mfaRegistrationFeatureFlagProvider) {
    this.keyManagerProvider = keyManagerProvider;
    this.mfaRepositoryProvider = mfaRepositoryProvider;
    this.deviceInformationProvider = deviceInformationProvider;
    this.trackerProvider = trackerProvider;
    this.mfaRegistrationFeatureFlagProvider = mfaRegistrationFeatureFlagProvider;
  }

  @Override
  public RegistrationManagerImpl get() {
    // All five dependencies are fetched on every get(), in constructor order; the types are all
    // distinct, so a swapped argument fails to compile instead of misbinding.
    return newInstance(keyManagerProvider.get(), mfaRepositoryProvider.get(), deviceInformationProvider.get(), trackerProvider.get(), mfaRegistrationFeatureFlagProvider.get());
  }

  public static RegistrationManagerImpl_Factory create(a_2<KeyManager> keyManagerProvider,
      a_2<MfaRepository> mfaRepositoryProvider,
      a_2<DeviceInformation> deviceInformationProvider,
      a_2<RegistrationFlowPythiaTracking> trackerProvider,
      a_2<MfaRegistrationFeatureFlag> mfaRegistrationFeatureFlagProvider) {
    return new RegistrationManagerImpl_Factory(keyManagerProvider, mfaRepositoryProvider, deviceInformationProvider, trackerProvider, mfaRegistrationFeatureFlagProvider);
  }

  /**
   * Static path for callers that already hold instances; it skips the held a_2 objects.
   */
  public static RegistrationManagerImpl newInstance(KeyManager keyManager,
      MfaRepository mfaRepository, DeviceInformation deviceInformation,
      RegistrationFlowPythiaTracking tracker,
      MfaRegistrationFeatureFlag mfaRegistrationFeatureFlag) {
    return new RegistrationManagerImpl(keyManager, mfaRepository, deviceInformation, tracker, mfaRegistrationFeatureFlag);
  }
}
