package com.fenvevo.identity.helper;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import javax.inject.Provider;

/**
 * Holds one Provider per constructor argument of PythiaMonitoringHelper, in constructor order.
 */
public final class PythiaMonitoringHelper_Factory implements Provider<PythiaMonitoringHelper> {
  private final Provider<PythiaMonitoringLogger> pythiaLoggerProvider;

  private final Provider<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider;

  public PythiaMonitoringHelper_Factory(Provider<PythiaMonitoringLogger> pythiaLoggerProvider,
      Provider<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    this.pythiaLoggerProvider = pythiaLoggerProvider;
    this.pythiaLabelsAndTagsHelperProvider = pythiaLabelsAndTagsHelperProvider;
  }

  @Override
  public PythiaMonitoringHelper get() {
    // Both dependencies are fetched again on every get(), so each helper receives whatever those
    // Provider objects return at that moment.
    return newInstance(pythiaLoggerProvider.get(), pythiaLabelsAndTagsHelperProvider.get());
  }

  public static PythiaMonitoringHelper_Factory create(
      Provider<PythiaMonitoringLogger> pythiaLoggerProvider,
      Provider<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    return new PythiaMonitoringHelper_Factory(pythiaLoggerProvider, pythiaLabelsAndTagsHelperProvider);
  }

  /**
   * Static path that skips the held Provider objects; callers pass ready instances directly.
   */
  public static PythiaMonitoringHelper newInstance(PythiaMonitoringLogger pythiaLogger,
      PythiaLabelsAndTagsHelper pythiaLabelsAndTagsHelper) {
    return new PythiaMonitoringHelper(pythiaLogger, pythiaLabelsAndTagsHelper);
  }
}
