/*
 * Abstracts LE scanning: startScan returns whether a scan began, and stopScan identifies that scan
 * by its callback.
 */
package ble.gatt;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

public interface ScanController {
    boolean startScan(ScanFilter scanFilter, ScanSettings scanSettings, ScanCallback scanCallback);

    void stopScan(ScanCallback scanCallback);
}
