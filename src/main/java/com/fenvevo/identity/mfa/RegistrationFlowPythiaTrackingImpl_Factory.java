package com.fenvevo.identity.mfa;

import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import mg.a_2;

/**
 * The only dependency is the logger, so tracking instances differ only in which logger they
 * receive.
 */
public final class RegistrationFlowPythiaTrackingImpl_Factory implements a_2<RegistrationFlowPythiaTrackingImpl> {
  private final a_2<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider;

  public RegistrationFlowPythiaTrackingImpl_Factory(
      a_2<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider) {
    this.pythiaMonitoringLoggerProvider = pythiaMonitoringLoggerProvider;
  }

  @Override
  public RegistrationFlowPythiaTrackingImpl get() {
    // The logger is fetched anew on each get(); no instance is kept here.
    return newInstance(pythiaMonitoringLoggerProvider.get());
  }

  public static RegistrationFlowPythiaTrackingImpl_Factory create(
      a_2<PythiaMonitoringLogger> pythiaMonitoringLoggerProvider) {
    return new RegistrationFlowPythiaTrackingImpl_Factory(pythiaMonitoringLoggerProvider);
  }

  public static RegistrationFlowPythiaTrackingImpl newInstance(
      PythiaMonitoringLogger pythiaMonitoringLogger) {
    return new RegistrationFlowPythiaTrackingImpl(pythiaMonitoringLogger);
  }
}
