package com.fenvevo.merchant.reader;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import mg.a_2;

import platform.RemoteConfig;

/**
 * Returns a new TipOnCardReaderHelper on every get(). Nothing is cached here, so any sharing of
 * instances depends on the providers passed in.
 */
public final class TipOnCardReaderHelper_Factory implements a_2<TipOnCardReaderHelper> {
  private final a_2<ReaderPreferencesManager> readerPreferencesManagerProvider;

  private final a_2<RemoteConfig> remoteConfigProvider;

  private final a_2<IdentityModel> identityModelProvider;

  public TipOnCardReaderHelper_Factory(
      a_2<ReaderPreferencesManager> readerPreferencesManagerProvider,
      a_2<RemoteConfig> remoteConfigProvider, a_2<IdentityModel> identityModelProvider) {
    this.readerPreferencesManagerProvider = readerPreferencesManagerProvider;
    this.remoteConfigProvider = remoteConfigProvider;
    this.identityModelProvider = identityModelProvider;
  }

  @Override
  public TipOnCardReaderHelper get() {
    // The providers are read in constructor-argument order: preferences, remote config, then
    // identity model.
    return newInstance(readerPreferencesManagerProvider.get(), remoteConfigProvider.get(), identityModelProvider.get());
  }

  public static TipOnCardReaderHelper_Factory create(
      a_2<ReaderPreferencesManager> readerPreferencesManagerProvider,
      a_2<RemoteConfig> remoteConfigProvider, a_2<IdentityModel> identityModelProvider) {
    return new TipOnCardReaderHelper_Factory(readerPreferencesManagerProvider, remoteConfigProvider, identityModelProvider);
  }

  /**
   * Builds the helper from ready values and bypasses the providers.
   */
  public static TipOnCardReaderHelper newInstance(ReaderPreferencesManager readerPreferencesManager,
      RemoteConfig remoteConfig, IdentityModel identityModel) {
    return new TipOnCardReaderHelper(readerPreferencesManager, remoteConfig, identityModel);
  }
}
