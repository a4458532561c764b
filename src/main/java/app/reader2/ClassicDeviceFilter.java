/*
 * Accepts classic Bluetooth discoveries whose name starts with a fixed vendor prefix and whose
 * device class equals the value given to the constructor. The scan filter is built once and asks
 * only for classic scanning. matchesState accepts every device, so only matchesDevice narrows the
 * results.
 */
package app.reader2;

import android.bluetooth.BluetoothClass;

import app.bluetooth.ScanFilter2;
import app.bluetooth.DiscoveredDevice;
import app.bluetooth.ScanType;
import card.reader.DatecsVersion;
import kotlin.text.StringsKt;

public final class ClassicDeviceFilter implements DeviceFilter {

    private final DatecsVersion deviceModel;
    private final int deviceClass;
    private final ScanFilter2 scanFilter;


    public ClassicDeviceFilter(final DatecsVersion deviceModel, final int deviceClass) {
        this.deviceModel = deviceModel;
        this.deviceClass = deviceClass;

        // Built once here, so every getScanFilter call returns this same classic-only filter
        // object.
        scanFilter = new ScanFilter2.Builder(ScanType.Classic).build();
    }

    @Override
    public final boolean matchesDevice(final DiscoveredDevice result) {

        final String name = result.getName();
        // The false argument makes the prefix check case-sensitive. A null name fails at once,
        // without the device class being read.
        if (name != null && StringsKt.startsWith(name, "ExampleVendor", false)) {
            final BluetoothClass bluetoothClass = result.getBluetoothClass();
            // A null class rejects the device. Otherwise the class must equal the configured int
            // exactly.
            if (bluetoothClass != null && bluetoothClass.getDeviceClass() == deviceClass) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final ScanFilter2 getScanFilter() {
        return scanFilter;
    }

    @Override
    public final boolean matchesState(final DiscoveredDevice result) {
        return true;
    }

    @Override
    public final DatecsVersion getDeviceModel() {
        return this.deviceModel;
    }
}
