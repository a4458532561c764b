/*
 * Fills the three injected fields of a scanner that has already been constructed, using providers
 * fixed at creation. create only wraps the providers. injectMembers asks each provider for one
 * value per call, in field order, and passes it to the matching static setter. Callers can also
 * use the static setters to set one field without a provider.
 */
package com.fenvevo.merchant.reader.bluetooth;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the three field dependencies of an existing SumUpBtSmartScanner.
 */
public final class SumUpBtSmartScanner_MembersInjector implements MembersInjector<SumUpBtSmartScanner> {
  /**
   * Providers are kept instead of values, so each injectMembers call uses whatever the provider
   * returns at that moment.
   */
  private final Provider<BluetoothStateChangeHelper> mBluetoothStateChangeHelperProvider;

  private final Provider<CrashTracker> mCrashTrackerProvider;

  private final Provider<AnalyticsTracker> mAnalyticsTrackerProvider;

  public SumUpBtSmartScanner_MembersInjector(
      Provider<BluetoothStateChangeHelper> mBluetoothStateChangeHelperProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider) {
    this.mBluetoothStateChangeHelperProvider = mBluetoothStateChangeHelperProvider;
    this.mCrashTrackerProvider = mCrashTrackerProvider;
    this.mAnalyticsTrackerProvider = mAnalyticsTrackerProvider;
  }

  public static MembersInjector<SumUpBtSmartScanner> create(
      Provider<BluetoothStateChangeHelper> mBluetoothStateChangeHelperProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider) {
    return new SumUpBtSmartScanner_MembersInjector(mBluetoothStateChangeHelperProvider, mCrashTrackerProvider, mAnalyticsTrackerProvider);
  }

  /**
   * Calling it again on the same scanner replaces all three fields with new provider results.
   */
  @Override
  public void injectMembers(SumUpBtSmartScanner instance) {
    injectMBluetoothStateChangeHelper(instance, mBluetoothStateChangeHelperProvider.get());
    injectMCrashTracker(instance, mCrashTrackerProvider.get());
    injectMAnalyticsTracker(instance, mAnalyticsTrackerProvider.get());
  }

  /**
   * Assigns the package-private field directly, which works because this class is in the scanner's
   * package.
   */
  public static void injectMBluetoothStateChangeHelper(SumUpBtSmartScanner instance,
      BluetoothStateChangeHelper mBluetoothStateChangeHelper) {
    instance.mBluetoothStateChangeHelper = mBluetoothStateChangeHelper;
  }

  public static void injectMCrashTracker(SumUpBtSmartScanner instance, CrashTracker mCrashTracker) {
    instance.mCrashTracker = mCrashTracker;
  }

  public static void injectMAnalyticsTracker(SumUpBtSmartScanner instance,
      AnalyticsTracker mAnalyticsTracker) {
    instance.mAnalyticsTracker = mAnalyticsTracker;
  }
}
