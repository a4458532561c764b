/*
 * Produces SumUpBtSmartScanner objects for injection in two phases: get first builds the scanner
 * from the Bluetooth helper, the list of service UUIDs and a previous address string via
 * newInstance. It then sets the state-change helper, crash tracker and analytics tracker through
 * SumUpBtSmartScanner_MembersInjector. All six providers are captured by the constructor or create
 * and resolved only inside get. newInstance alone covers just the constructor phase, so a scanner
 * made with it has none of those three member fields set by this class.
 */
package com.fenvevo.merchant.reader.bluetooth;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper;

import java.util.List;
import java.util.UUID;

import javax.inject.Provider;

import analytics.AnalyticsTracker;

public final class SumUpBtSmartScanner_Factory implements Provider<SumUpBtSmartScanner> {
  private final Provider<BluetoothHelper> bluetoothHelperProvider;

  private final Provider<List<UUID>> serviceUuidsProvider;

  private final Provider<String> previousAddressProvider;

  private final Provider<BluetoothStateChangeHelper> mBluetoothStateChangeHelperProvider;

  private final Provider<CrashTracker> mCrashTrackerProvider;

  private final Provider<AnalyticsTracker> mAnalyticsTrackerProvider;

  public SumUpBtSmartScanner_Factory(Provider<BluetoothHelper> bluetoothHelperProvider,
      Provider<List<UUID>> serviceUuidsProvider, Provider<String> previousAddressProvider,
      Provider<BluetoothStateChangeHelper> mBluetoothStateChangeHelperProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider) {
    this.bluetoothHelperProvider = bluetoothHelperProvider;
    this.serviceUuidsProvider = serviceUuidsProvider;
    this.previousAddressProvider = previousAddressProvider;
    this.mBluetoothStateChangeHelperProvider = mBluetoothStateChangeHelperProvider;
    this.mCrashTrackerProvider = mCrashTrackerProvider;
    this.mAnalyticsTrackerProvider = mAnalyticsTrackerProvider;
  }

  @Override
  public SumUpBtSmartScanner get() {
    // Constructor arguments come first; the three member injections below can only happen once the
    // object exists, so the scanner's constructor runs before those fields are set.
    SumUpBtSmartScanner instance = newInstance(bluetoothHelperProvider.get(), serviceUuidsProvider.get(), previousAddressProvider.get());
    // Member injection runs in the order state-change helper, crash tracker, analytics tracker. If
    // any of these providers throws, the scanner is left partly injected and is never returned.
    SumUpBtSmartScanner_MembersInjector.injectMBluetoothStateChangeHelper(instance, mBluetoothStateChangeHelperProvider.get());
    SumUpBtSmartScanner_MembersInjector.injectMCrashTracker(instance, mCrashTrackerProvider.get());
    SumUpBtSmartScanner_MembersInjector.injectMAnalyticsTracker(instance, mAnalyticsTrackerProvider.get());
    return instance;
  }

  public static SumUpBtSmartScanner_Factory create(
      Provider<BluetoothHelper> bluetoothHelperProvider,
      Provider<List<UUID>> serviceUuidsProvider, Provider<String> previousAddressProvider,
      Provider<BluetoothStateChangeHelper> mBluetoothStateChangeHelperProvider,
      Provider<CrashTracker> mCrashTrackerProvider,
      Provider<AnalyticsTracker> mAnalyticsTrackerProvider) {
    return new SumUpBtSmartScanner_Factory(bluetoothHelperProvider, serviceUuidsProvider, previousAddressProvider, mBluetoothStateChangeHelperProvider, mCrashTrackerProvider, mAnalyticsTrackerProvider);
  }

  public static SumUpBtSmartScanner newInstance(BluetoothHelper bluetoothHelper,
      List<UUID> serviceUUIDs, String previousAddress) {
    return new SumUpBtSmartScanner(bluetoothHelper, serviceUUIDs, previousAddress);
  }
}
