/*
 * Starts and stops Bluetooth LE scans through the default adapter. A missing adapter, a disabled
 * radio or an absent LE scanner gives a false result or a silent no-op, not an exception. The one
 * optional filter reaches the platform only when the controller supports offloaded filtering;
 * otherwise the scan runs unfiltered.
 */
package ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import app.bluetooth.BluetoothLogProviderKt;
import kotlin.collections.CollectionsKt;
import app.platform.Logger;

public final class BluetoothScanner implements ScanController {
    @Override // ble.gatt.ScanController
    public boolean startScan(ScanFilter filter, ScanSettings settings, ScanCallback callback) {
        List<ScanFilter> filters;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        List list = null;
        // Without hardware filter offload the filter is dropped and every result is delivered;
        // with offload, a null filter only triggers the slowdown warning.
        if (adapter.isOffloadedFilteringSupported()) {
            if (filter == null) {
                BluetoothLogProviderKt.getBluetooth(Logger.LogTags.INSTANCE).warn("LE scanner started without filters. It may slowdown scanning", null);
            } else {
                list = CollectionsKt.listOf(filter);
            }
        }
        if (list == null) {
            filters = null;
        } else {
            filters = list;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        // The platform identifies a running scan by its callback, so the same object must later be
        // passed to stopScan.
        scanner.startScan(filters, settings, callback);
        return true;
    }

    @Override // ble.gatt.ScanController
    public void stopScan(ScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }
}
