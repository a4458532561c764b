/*
 * Fills the four injected fields of a JsonRpcHttpClient that has already been constructed.
 * injectMembers pulls one value from each stored provider and hands it to the matching static
 * setter. JsonRpcHttpClient_Factory also calls those setters directly right after it builds a
 * client. Each setter writes straight to a field, so those fields must stay non-private and in
 * this package; renaming or hiding one breaks both classes.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.merchant.reader.monitoring.JsonRpcCallResultLogger;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class JsonRpcHttpClient_MembersInjector implements MembersInjector<JsonRpcHttpClient> {
  private final Provider<AnalyticsTracker> mAnalyticsTrackerProvider;

  private final Provider<CrashTracker> mCrashTrackerProvider;

  private final Provider<JsonRpcCallResultLogger> mJsonRpcCallResultLoggerProvider;

  private final Provider<DeviceInformation> mDeviceInformationProvider;

  public JsonRpcHttpClient_MembersInjector(
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<JsonRpcCallResultLogger> mJsonRpcCallResultLoggerProvider,
      Provider<DeviceInformation> mDeviceInformationProvider) {
    this.mAnalyticsTrackerProvider = mAnalyticsTrackerProvider;
    this.mCrashTrackerProvider = mCrashTrackerProvider;
    this.mJsonRpcCallResultLoggerProvider = mJsonRpcCallResultLoggerProvider;
    this.mDeviceInformationProvider = mDeviceInformationProvider;
  }

  @Override
  public void injectMembers(JsonRpcHttpClient instance) {
    // The order is analytics tracker, crash tracker, result logger, then device information; a
    // provider that throws leaves the later fields unset.
    injectMAnalyticsTracker(instance, mAnalyticsTrackerProvider.get());
    injectMCrashTracker(instance, mCrashTrackerProvider.get());
    injectMJsonRpcCallResultLogger(instance, mJsonRpcCallResultLoggerProvider.get());
    injectMDeviceInformation(instance, mDeviceInformationProvider.get());
  }

  /**
   * Returns the interface type, so callers only see injectMembers, not the concrete class.
   */
  public static MembersInjector<JsonRpcHttpClient> create(
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<JsonRpcCallResultLogger> mJsonRpcCallResultLoggerProvider,
      Provider<DeviceInformation> mDeviceInformationProvider) {
    return new JsonRpcHttpClient_MembersInjector(mAnalyticsTrackerProvider, mCrashTrackerProvider, mJsonRpcCallResultLoggerProvider, mDeviceInformationProvider);
  }

  /**
   * Plain assignment with no null check: a null value is stored as given and replaces any earlier
   * value.
   */
  public static void injectMAnalyticsTracker(JsonRpcHttpClient instance,
      AnalyticsTracker mAnalyticsTracker) {
    instance.mAnalyticsTracker = mAnalyticsTracker;
  }

  public static void injectMCrashTracker(JsonRpcHttpClient instance, CrashTracker mCrashTracker) {
    instance.mCrashTracker = mCrashTracker;
  }

  public static void injectMJsonRpcCallResultLogger(JsonRpcHttpClient instance,
      JsonRpcCallResultLogger mJsonRpcCallResultLogger) {
    instance.mJsonRpcCallResultLogger = mJsonRpcCallResultLogger;
  }

  public static void injectMDeviceInformation(JsonRpcHttpClient instance,
      DeviceInformation mDeviceInformation) {
    instance.mDeviceInformation = mDeviceInformation;
  }
}
