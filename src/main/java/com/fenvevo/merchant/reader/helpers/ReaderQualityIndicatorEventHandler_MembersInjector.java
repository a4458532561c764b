/*
 * Members injector for ReaderQualityIndicatorEventHandler that writes three dependencies straight
 * into its fields. injectMembers resolves the preferences manager, card reader helper and
 * monitoring logger providers once each per call and assigns them through the static setters. The
 * factory calls the same setters, so both paths set the same fields. Injecting an instance twice
 * replaces each field with whatever the providers return the second time.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;
import com.fenvevo.merchant.reader.managers.ReaderPreferencesManager;

import dagger.MembersInjector;

public final class ReaderQualityIndicatorEventHandler_MembersInjector implements MembersInjector<ReaderQualityIndicatorEventHandler> {
  private final javax.inject.Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider;

  private final javax.inject.Provider<CardReaderHelper> mCardReaderHelperProvider;

  private final javax.inject.Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider;

  public ReaderQualityIndicatorEventHandler_MembersInjector(
      javax.inject.Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider,
      javax.inject.Provider<CardReaderHelper> mCardReaderHelperProvider,
      javax.inject.Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider) {
    this.mReaderPreferencesManagerProvider = mReaderPreferencesManagerProvider;
    this.mCardReaderHelperProvider = mCardReaderHelperProvider;
    this.mPythiaMonitoringLoggerProvider = mPythiaMonitoringLoggerProvider;
  }

  public static MembersInjector<ReaderQualityIndicatorEventHandler> create(
      javax.inject.Provider<ReaderPreferencesManager> mReaderPreferencesManagerProvider,
      javax.inject.Provider<CardReaderHelper> mCardReaderHelperProvider,
      javax.inject.Provider<PythiaMonitoringLogger> mPythiaMonitoringLoggerProvider) {
    return new ReaderQualityIndicatorEventHandler_MembersInjector(mReaderPreferencesManagerProvider, mCardReaderHelperProvider, mPythiaMonitoringLoggerProvider);
  }

  /**
   * Runs the setters in the same order as the factory's get; each provider is asked once per call,
   * so non-singleton bindings give a fresh object every time.
   */
  @Override
  public void injectMembers(ReaderQualityIndicatorEventHandler instance) {
    injectMReaderPreferencesManager(instance, mReaderPreferencesManagerProvider.get());
    injectMCardReaderHelper(instance, mCardReaderHelperProvider.get());
    injectMPythiaMonitoringLogger(instance, mPythiaMonitoringLoggerProvider.get());
  }

  /**
   * Each setter assigns one field and does nothing else, with no null check, so a null argument
   * leaves the field null; the fields must be visible from this package.
   */
  public static void injectMCardReaderHelper(ReaderQualityIndicatorEventHandler instance,
      CardReaderHelper mCardReaderHelper) {
    instance.mCardReaderHelper = mCardReaderHelper;
  }

  public static void injectMPythiaMonitoringLogger(ReaderQualityIndicatorEventHandler instance,
      PythiaMonitoringLogger mPythiaMonitoringLogger) {
    instance.mPythiaMonitoringLogger = mPythiaMonitoringLogger;
  }

  public static void injectMReaderPreferencesManager(ReaderQualityIndicatorEventHandler instance,
      ReaderPreferencesManager mReaderPreferencesManager) {
    instance.mReaderPreferencesManager = mReaderPreferencesManager;
  }
}
