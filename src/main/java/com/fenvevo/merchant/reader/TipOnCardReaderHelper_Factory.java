/*
 * Builds TipOnCardReaderHelper objects for dependency injection by keeping three javax.inject
 * providers and, on each get call, asking each for a value and passing the three results to
 * newInstance in constructor order. create only wraps the providers, so nothing is resolved until
 * get runs. newInstance lets a caller that already holds the dependencies skip the providers.
 */
package com.fenvevo.merchant.reader;

import com.fenvevo.merchant.reader.identitylib.models.IdentityModel;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import javax.inject.Provider;

import analytics.RemoteConfiguration;

public final class TipOnCardReaderHelper_Factory implements Provider<TipOnCardReaderHelper> {
  /**
   * Providers are stored rather than their values, so every get call resolves the dependencies
   * again; whether that yields shared or new objects depends on how each provider is bound.
   */
  private final Provider<ReaderPreferencesManager> readerPreferencesManagerProvider;

  private final Provider<RemoteConfiguration> remoteConfigProvider;

  private final Provider<IdentityModel> identityModelProvider;

  public TipOnCardReaderHelper_Factory(
      Provider<ReaderPreferencesManager> readerPreferencesManagerProvider,
      Provider<RemoteConfiguration> remoteConfigProvider, Provider<IdentityModel> identityModelProvider) {
    this.readerPreferencesManagerProvider = readerPreferencesManagerProvider;
    this.remoteConfigProvider = remoteConfigProvider;
    this.identityModelProvider = identityModelProvider;
  }

  @Override
  public TipOnCardReaderHelper get() {
    // Java evaluates these arguments left to right: preference manager, then remote configuration,
    // then identity model. An exception from any provider propagates and no helper is built.
    return newInstance(readerPreferencesManagerProvider.get(), remoteConfigProvider.get(), identityModelProvider.get());
  }

  public static TipOnCardReaderHelper_Factory create(
      Provider<ReaderPreferencesManager> readerPreferencesManagerProvider,
      Provider<RemoteConfiguration> remoteConfigProvider, Provider<IdentityModel> identityModelProvider) {
    return new TipOnCardReaderHelper_Factory(readerPreferencesManagerProvider, remoteConfigProvider, identityModelProvider);
  }

  public static TipOnCardReaderHelper newInstance(ReaderPreferencesManager readerPreferencesManager,
      RemoteConfiguration remoteConfig, IdentityModel identityModel) {
    return new TipOnCardReaderHelper(readerPreferencesManager, remoteConfig, identityModel);
  }
}
