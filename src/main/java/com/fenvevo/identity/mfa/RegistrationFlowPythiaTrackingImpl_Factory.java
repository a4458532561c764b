/*
 * Builds RegistrationFlowPythiaTrackingImpl objects from a single held PythiaMonitoringLogger
 * Provider. create() wraps the factory constructor, and get() pulls a logger and delegates to
 * newInstance(). newInstance() calls the tracking constructor directly, so callers that already
 * hold a logger can skip the Provider.
 */
package com.fenvevo.identity.mfa;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import javax.inject.Provider;

public final class RegistrationFlowPythiaTrackingImpl_Factory implements Provider<RegistrationFlowPythiaTrackingImpl> {
  private final Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider;

  public RegistrationFlowPythiaTrackingImpl_Factory(
      Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider) {
    this.pythiaMonitoringLoggerProvider = pythiaMonitoringLoggerProvider;
  }

  @Override
  public RegistrationFlowPythiaTrackingImpl get() {
    // A new tracking object is built on each call, and nothing is cached here.
    return newInstance(pythiaMonitoringLoggerProvider.get());
  }

  public static RegistrationFlowPythiaTrackingImpl_Factory create(
      Provider<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider) {
    return new RegistrationFlowPythiaTrackingImpl_Factory(pythiaMonitoringLoggerProvider);
  }

  public static RegistrationFlowPythiaTrackingImpl newInstance(
      PythiaMonitoringLogger pythiaMonitoringLogger) {
    return new RegistrationFlowPythiaTrackingImpl(pythiaMonitoringLogger);
  }
}
