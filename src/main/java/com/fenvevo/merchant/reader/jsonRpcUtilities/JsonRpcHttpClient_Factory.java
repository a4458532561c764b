/*
 * Builds JsonRpcHttpClient instances for Dagger in two stages. The OkHttpClient goes through the
 * constructor. The analytics tracker, crash tracker, call-result logger and device information are
 * then written into the new object's fields through the static setters of
 * JsonRpcHttpClient_MembersInjector. The factory only keeps the five providers it was given and
 * asks each of them for a value on every get call.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.merchant.reader.monitoring.JsonRpcCallResultLogger;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class JsonRpcHttpClient_Factory implements Provider {
  /**
   * Only this provider feeds the constructor; the other four feed field setters after
   * construction.
   */
  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<AnalyticsTracker> mAnalyticsTrackerProvider;

  private final Provider<CrashTracker> mCrashTrackerProvider;

  private final Provider<JsonRpcCallResultLogger> mJsonRpcCallResultLoggerProvider;

  private final Provider<DeviceInformation> mDeviceInformationProvider;

  public JsonRpcHttpClient_Factory(Provider<OkHttpClient> httpClientProvider,
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<JsonRpcCallResultLogger> mJsonRpcCallResultLoggerProvider,
      Provider<DeviceInformation> mDeviceInformationProvider) {
    this.httpClientProvider = httpClientProvider;
    this.mAnalyticsTrackerProvider = mAnalyticsTrackerProvider;
    this.mCrashTrackerProvider = mCrashTrackerProvider;
    this.mJsonRpcCallResultLoggerProvider = mJsonRpcCallResultLoggerProvider;
    this.mDeviceInformationProvider = mDeviceInformationProvider;
  }

  @Override
  public JsonRpcHttpClient get() {
    // The object is fully built before any field is set, so the JsonRpcHttpClient constructor
    // cannot rely on the four injected fields; each get call returns a new client.
    JsonRpcHttpClient instance = newInstance(httpClientProvider.get());
    JsonRpcHttpClient_MembersInjector.injectMAnalyticsTracker(instance, mAnalyticsTrackerProvider.get());
    JsonRpcHttpClient_MembersInjector.injectMCrashTracker(instance, mCrashTrackerProvider.get());
    JsonRpcHttpClient_MembersInjector.injectMJsonRpcCallResultLogger(instance, mJsonRpcCallResultLoggerProvider.get());
    JsonRpcHttpClient_MembersInjector.injectMDeviceInformation(instance, mDeviceInformationProvider.get());
    return instance;
  }

  /**
   * Same as calling the constructor, with the identical parameter order.
   */
  public static JsonRpcHttpClient_Factory create(Provider<OkHttpClient> httpClientProvider,
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<JsonRpcCallResultLogger> mJsonRpcCallResultLoggerProvider,
      Provider<DeviceInformation> mDeviceInformationProvider) {
    return new JsonRpcHttpClient_Factory(httpClientProvider, mAnalyticsTrackerProvider, mCrashTrackerProvider, mJsonRpcCallResultLoggerProvider, mDeviceInformationProvider);
  }

  /**
   * Runs the constructor step alone, so callers using it get an object whose four injected fields
   * are still unset.
   */
  public static JsonRpcHttpClient newInstance(OkHttpClient httpClient) {
    return new JsonRpcHttpClient(httpClient);
  }
}
