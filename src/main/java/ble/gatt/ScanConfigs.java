/*
 * Builds the platform scan settings and the optional scan filter that are used to start LE scans.
 */
package ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.UUID;

import app.bluetooth.ScanFilter2;
import app.platform.ApiLevel;
import app.platform.DeviceInfo;

public final class ScanConfigs {
    @SuppressLint({"NewApi"})
    public static final ScanSettings createScanSettings(DeviceInfo deviceInfo) {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // setMatchMode exists only from API level 23, hence the version check and the suppressed
        // lint warning.
        if (deviceInfo.isAtLeast(ApiLevel.Marshmallow)) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        ScanSettings build = builder.build();
        return build;
    }

    private static final ScanFilter buildScanFilter(ScanFilter2 filter) {
        ParcelUuid uuid;
        // With neither a service UUID nor a name there is nothing to match, so null is returned
        // and the scan runs unfiltered.
        if (filter.getServiceUuid() == null && filter.getName() == null) {
            return null;
        }
        ScanFilter.Builder builder = new ScanFilter.Builder();
        UUID serviceUuid = filter.getServiceUuid();
        if (serviceUuid != null) {
            uuid = new ParcelUuid(serviceUuid);
        } else {
            uuid = null;
        }
        // A null UUID or name leaves that criterion unset; for example, a name alone gives a
        // filter matching that advertised name on any service.
        return builder.setServiceUuid(uuid).setDeviceName(filter.getName()).build();
    }

    public static final ScanFilter createScanFilter(ScanFilter2 filter) {
        return buildScanFilter(filter);
    }
}
