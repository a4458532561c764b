/*
 * Takes a Bluetooth helper, the service UUIDs to match and a previous address in its constructor.
 * A state change helper, crash tracker and analytics tracker are injected into its fields after
 * construction.
 */
package com.fenvevo.merchant.reader.bluetooth;

import analytics.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Bluetooth smart scanner for the readers that advertise the given services, starting from the
 * previously used address.
 */
public class SumUpBtSmartScanner {

  private final BluetoothHelper mBluetoothHelper;
  private final List<UUID> mServiceUUIDs;
  private final String mPreviousAddress;

  /**
   * These fields stay null until the members injector runs, so the constructor cannot use them.
   */
  @Inject
  BluetoothStateChangeHelper mBluetoothStateChangeHelper;

  @Inject
  CrashTracker mCrashTracker;

  @Inject
  AnalyticsTracker mAnalyticsTracker;

  @Inject
  public SumUpBtSmartScanner(BluetoothHelper bluetoothHelper, List<UUID> serviceUUIDs,
      String previousAddress) {
    mBluetoothHelper = bluetoothHelper;
    mServiceUUIDs = serviceUUIDs;
    mPreviousAddress = previousAddress;
  }
}
