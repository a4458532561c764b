package com.fenvevo.identity.helper;

import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import mg.a_2;

/**
 * Holds one a_2 per constructor argument of PythiaMonitoringHelper, in constructor order.
 */
public final class PythiaMonitoringHelper_Factory implements a_2<PythiaMonitoringHelper> {
  private final a_2<PythiaMonitoringLogger> pythiaLoggerProvider;

  private final a_2<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider;

  public PythiaMonitoringHelper_Factory(a_2<PythiaMonitoringLogger> pythiaLoggerProvider,
      a_2<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    this.pythiaLoggerProvider = pythiaLoggerProvider;
    this.pythiaLabelsAndTagsHelperProvider = pythiaLabelsAndTagsHelperProvider;
  }

  @Override
  public PythiaMonitoringHelper get() {
    // Both dependencies are fetched again on every get(), so each helper receives whatever those
    // a_2 objects return at that moment.
    return newInstance(pythiaLoggerProvider.get(), pythiaLabelsAndTagsHelperProvider.get());
  }

  public static PythiaMonitoringHelper_Factory create(
      a_2<PythiaMonitoringLogger> pythiaLoggerProvider,
      a_2<PythiaLabelsAndTagsHelper> pythiaLabelsAndTagsHelperProvider) {
    return new PythiaMonitoringHelper_Factory(pythiaLoggerProvider, pythiaLabelsAndTagsHelperProvider);
  }

  /**
   * Static path that skips the held a_2 objects; callers pass ready instances directly.
   */
  public static PythiaMonitoringHelper newInstance(PythiaMonitoringLogger pythiaLogger,
      PythiaLabelsAndTagsHelper pythiaLabelsAndTagsHelper) {
    return new PythiaMonitoringHelper(pythiaLogger, pythiaLabelsAndTagsHelper);
  }
}
