/*
 * Provider for ReaderQualityIndicatorEventHandler, which is built with no constructor arguments
 * and then has its three dependencies assigned as fields. get creates the instance, then pulls one
 * value each from the preferences, card reader helper and monitoring logger providers. It hands
 * these to the members injector's static setters.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import javax.inject.Provider;

public final class ReaderQualityIndicatorEventHandler_Factory implements Provider {
  private final Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider;

  private final Provider<CardReaderHelper> mCardReaderHelperProvider;

  private final Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider;

  public ReaderQualityIndicatorEventHandler_Factory(
      Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider,
      Provider<CardReaderHelper> mCardReaderHelperProvider,
      Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider) {
    this.mReaderPreferencesManagerProvider = mReaderPreferencesManagerProvider;
    this.mCardReaderHelperProvider = mCardReaderHelperProvider;
    this.mPythiaMonitoringLoggerProvider = mPythiaMonitoringLoggerProvider;
  }

  @Override
  public ReaderQualityIndicatorEventHandler get() {
    // Fields are set only after construction, so the handler's constructor must not use them; they
    // stay null until the three inject calls below run.
    ReaderQualityIndicatorEventHandler instance = newInstance();
    ReaderQualityIndicatorEventHandler_MembersInjector.injectMReaderPreferencesManager(instance, mReaderPreferencesManagerProvider.get());
    ReaderQualityIndicatorEventHandler_MembersInjector.injectMCardReaderHelper(instance, mCardReaderHelperProvider.get());
    ReaderQualityIndicatorEventHandler_MembersInjector.injectMPythiaMonitoringLogger(instance, mPythiaMonitoringLoggerProvider.get());
    return instance;
  }

  public static ReaderQualityIndicatorEventHandler_Factory create(
      Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider,
      Provider<CardReaderHelper> mCardReaderHelperProvider,
      Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider) {
    return new ReaderQualityIndicatorEventHandler_Factory(mReaderPreferencesManagerProvider, mCardReaderHelperProvider, mPythiaMonitoringLoggerProvider);
  }

  /**
   * Returns a bare handler with all three injected fields unset; callers using it directly must
   * inject the fields themselves.
   */
  public static ReaderQualityIndicatorEventHandler newInstance() {
    return new ReaderQualityIndicatorEventHandler();
  }
}
