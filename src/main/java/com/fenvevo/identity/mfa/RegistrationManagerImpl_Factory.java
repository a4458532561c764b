/*
 * Assembles RegistrationManagerImpl from five dependencies held as Provider objects: a key
 * manager, an MFA repository, device information, a registration-flow tracker and the MFA
 * registration feature flag. create() and the constructor only store the Provider objects, and
 * nothing is fetched from them until get(). get() calls each Provider once, in field order, and
 * hands the results to newInstance(), the single place that invokes the RegistrationManagerImpl
 * constructor.
 */
package com.fenvevo.identity.mfa;

import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.identity.mfa.data.MfaRepository;

import javax.inject.Provider;

/**
 * Declares KeyManager and RegistrationFlowPythiaTracking rather than their Impl classes, so which
 * implementation arrives depends on how those Provider objects are supplied.
 */
public final class RegistrationManagerImpl_Factory implements Provider<RegistrationManagerImpl> {
  private final Provider<KeyManager> keyManagerProvider;

  private final Provider<MfaRepository> mfaRepositoryProvider;

  private final Provider<DeviceInformation> deviceInformationProvider;

  private final Provider<RegistrationFlowPythiaTracking> trackerProvider;

  private final Provider<MfaRegistrationFeatureFlag> mfaRegistrationFeatureFlagProvider;

  public RegistrationManagerImpl_Factory(Provider<KeyManager> keyManagerProvider,
      Provider<MfaRepository> mfaRepositoryProvider,
      Provider<DeviceInformation> deviceInformationProvider,
      Provider<RegistrationFlowPythiaTracking> trackerProvider,
      Provider<MfaRegistrationFeatureFlag> mfaRegistrationFeatureFlagProvider) {
    this.keyManagerProvider = keyManagerProvider;
    this.mfaRepositoryProvider = mfaRepositoryProvider;
    this.deviceInformationProvider = deviceInformationProvider;
    this.trackerProvider = trackerProvider;
    this.mfaRegistrationFeatureFlagProvider = mfaRegistrationFeatureFlagProvider;
  }

  @Override
  public RegistrationManagerImpl get() {
    // The five get() calls run left to right, so a Provider that throws stops the later ones from
    // being called, and no manager is built.
    return newInstance(keyManagerProvider.get(), mfaRepositoryProvider.get(), deviceInformationProvider.get(), trackerProvider.get(), mfaRegistrationFeatureFlagProvider.get());
  }

  public static RegistrationManagerImpl_Factory create(Provider<KeyManager> keyManagerProvider,
      Provider<MfaRepository> mfaRepositoryProvider,
      Provider<DeviceInformation> deviceInformationProvider,
      Provider<RegistrationFlowPythiaTracking> trackerProvider,
      Provider<MfaRegistrationFeatureFlag> mfaRegistrationFeatureFlagProvider) {
    return new RegistrationManagerImpl_Factory(keyManagerProvider, mfaRepositoryProvider, deviceInformationProvider, trackerProvider, mfaRegistrationFeatureFlagProvider);
  }

  /**
   * Static path for callers that already hold instances; it skips the held Provider objects.
   */
  public static RegistrationManagerImpl newInstance(KeyManager keyManager,
      MfaRepository mfaRepository, DeviceInformation deviceInformation,
      RegistrationFlowPythiaTracking tracker,
      MfaRegistrationFeatureFlag mfaRegistrationFeatureFlag) {
    // Any change to RegistrationManagerImpl's constructor signature must be mirrored here, in
    // get(), in create() and in this factory's constructor, since all four list the dependencies
    // in the same order.
    return new RegistrationManagerImpl(keyManager, mfaRepository, deviceInformation, tracker, mfaRegistrationFeatureFlag);
  }
}
