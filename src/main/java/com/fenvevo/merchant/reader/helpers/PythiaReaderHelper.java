/*
 * Sends login outcomes to the Pythia monitoring logger as reader events. Each public call emits
 * two events in order: a login result event whose only label is login_result, then a Mobile Login
 * Steps event whose labels come from the labels-and-tags helper. On success the step is logged as
 * n/a with the caller's country. On failure the event names the failing step and takes the country
 * from the default locale.
 */
package com.fenvevo.merchant.reader.helpers;

import com.fenvevo.base.analytics.monitoring.LogType;
import com.fenvevo.base.analytics.monitoring.PythiaLabelsAndTagsHelper;
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent;
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public class PythiaReaderHelper {

  private final PythiaMonitoringLogger mPythiaMonitoringLogger;
  private final PythiaLabelsAndTagsHelper mPythiaLabelsAndTagsHelper;

  @Inject
  public PythiaReaderHelper(
      final PythiaMonitoringLogger pythiaMonitoringLogger,
      final PythiaLabelsAndTagsHelper pythiaLabelsAndTagsHelper) {
    mPythiaMonitoringLogger = pythiaMonitoringLogger;
    mPythiaLabelsAndTagsHelper = pythiaLabelsAndTagsHelper;
  }

  /**
   * The country argument is passed through as given; only the failure paths look up the locale
   * themselves.
   */
  public void logSuccessfulLoginOnPythia(final boolean cubeLogin, final String country,
      final boolean remoteConfig) {
    logLoginResult(true);
    logLoginMobileSteps(cubeLogin, "n/a", country, true, remoteConfig);
  }

  /**
   * Labels the failing step cubeLogin; logFailedLoginOnPythia emits the same two events with the
   * step auth.
   */
  public void logFailedCubeLoginOnPythia(final boolean cubeLogin, final boolean remoteConfig) {
    logFailedLoginStepOnPythia(cubeLogin, "cubeLogin", remoteConfig);
  }

  public void logFailedLoginOnPythia(final boolean cubeLogin, final boolean remoteConfig) {
    logFailedLoginStepOnPythia(cubeLogin, "auth", remoteConfig);

  }

  private void logFailedLoginStepOnPythia(
      final boolean cubeLogin,
      final String step,
      final boolean remoteConfig) {
    logLoginResult(false);
    // The country here reflects the device's default locale, which may differ from a country a
    // caller would pass on the success path.
    logLoginMobileSteps(cubeLogin, step, Locale.getDefault().getCountry(), false, remoteConfig);
  }

  private void logLoginMobileSteps(final boolean cubeLogin,
      final String step,
      final String country,
      final boolean success,
      final boolean remoteConfig) {
    Map<String, String> loginSteps = mPythiaLabelsAndTagsHelper
        .createMobileLoginStepMetricLabels(cubeLogin, step, country, success, remoteConfig);
    mPythiaMonitoringLogger.logReaderEvent(new PythiaLogEvent(LogType.INFO, "Mobile Login Steps", loginSteps));
  }

  private void logLoginResult(boolean success){
    Map<String, String> metricEventData = new HashMap<>();
    // The flag is written as the string true or false because the event data is a string-to-string
    // map.
    metricEventData.put("login_result", success ? "true" : "false");
    mPythiaMonitoringLogger.logReaderEvent(new PythiaLogEvent(
        LogType.INFO,
        success ? "Login successful" : "Login failed",
        metricEventData));
  }
}
