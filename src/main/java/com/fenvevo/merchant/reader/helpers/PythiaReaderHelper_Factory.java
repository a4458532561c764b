package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import mg.a_2;

/**
 * The dependencies are read from their providers on every get, so each call builds a new
 * PythiaReaderHelper.
 */
public final class PythiaReaderHelper_Factory implements a_2 {
  private final a_2<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider;

  private final a_2<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider;

  public PythiaReaderHelper_Factory(
      a_2<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider,
      a_2<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    this.pythiaMonitoringLoggerProvider = pythiaMonitoringLoggerProvider;
    this.pythiaLabelsAndTagsHelperProvider = pythiaLabelsAndTagsHelperProvider;
  }

  @Override
  public PythiaReaderHelper get() {
    return newInstance(pythiaMonitoringLoggerProvider.get(), pythiaLabelsAndTagsHelperProvider.get());
  }

  public static PythiaReaderHelper_Factory create(
      a_2<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider,
      a_2<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    return new PythiaReaderHelper_Factory(pythiaMonitoringLoggerProvider, pythiaLabelsAndTagsHelperProvider);
  }

  /**
   * This builds the helper from dependencies already in hand and skips the providers.
   */
  public static PythiaReaderHelper newInstance(PythiaMonitoringLogger pythiaMonitoringLogger,
      PythiaLabelsAndTagsHelper pythiaLabelsAndTagsHelper) {
    return new PythiaReaderHelper(pythiaMonitoringLogger, pythiaLabelsAndTagsHelper);
  }
}
