/*
 * Provider for PythiaReaderHelper that keeps providers for its two dependencies. On every get it
 * asks each provider for a value and calls the constructor, so each get yields a new helper unless
 * the caller caches it.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import javax.inject.Provider;

public final class PythiaReaderHelper_Factory implements Provider {
  private final Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider;

  private final Provider<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider;

  public PythiaReaderHelper_Factory(
      Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider,
      Provider<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    this.pythiaMonitoringLoggerProvider = pythiaMonitoringLoggerProvider;
    this.pythiaLabelsAndTagsHelperProvider = pythiaLabelsAndTagsHelperProvider;
  }

  @Override
  public PythiaReaderHelper get() {
    return newInstance(pythiaMonitoringLoggerProvider.get(), pythiaLabelsAndTagsHelperProvider.get());
  }

  public static PythiaReaderHelper_Factory create(
      Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider,
      Provider<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    return new PythiaReaderHelper_Factory(pythiaMonitoringLoggerProvider, pythiaLabelsAndTagsHelperProvider);
  }

  /**
   * Builds a helper from dependencies that are already resolved, letting callers skip the
   * providers; get routes through here so construction stays in one place.
   */
  public static PythiaReaderHelper newInstance(PythiaMonitoringLogger pythiaMonitoringLogger,
      PythiaLabelsAndTagsHelper pythiaLabelsAndTagsHelper) {
    return new PythiaReaderHelper(pythiaMonitoringLogger, pythiaLabelsAndTagsHelper);
  }
}
