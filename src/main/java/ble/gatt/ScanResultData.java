/*
 * Turns one platform ScanResult into a DiscoveredDevice whose fields are all set once, at
 * construction. Fields that may be absent from the advertisement get defaults, namely an empty
 * manufacturer map and an empty UUID list. A result without a device address is rejected.
 */
package ble.gatt;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.bluetooth.DiscoveredDevice;
import kotlin.collections.CollectionsKt;

public final class ScanResultData implements DiscoveredDevice {
    private final String deviceName;
    private final String address;
    /**
     * The platform reports RSSI as an int in dBm, and its range fits in a short.
     */
    private final short rssi;
    private final BluetoothClass deviceClass;
    private final SparseArray<byte[]> manufacturerData;
    private final List<UUID> serviceUuids;

    @Override // app.bluetooth.DiscoveredDevice
    public List<UUID> getServiceUuids() {
        return this.serviceUuids;
    }

    @Override // app.bluetooth.DiscoveredDevice
    public String getAddress() {
        return this.address;
    }

    @Override // app.bluetooth.DiscoveredDevice
    public SparseArray<byte[]> getManufacturerData() {
        return this.manufacturerData;
    }

    @Override // app.bluetooth.DiscoveredDevice
    public short getRssi() {
        return this.rssi;
    }

    @Override // app.bluetooth.DiscoveredDevice
    public BluetoothClass getBluetoothClass() {
        return this.deviceClass;
    }

    @Override // app.bluetooth.DiscoveredDevice
    public String getName() {
        return this.deviceName;
    }

    public ScanResultData(ScanResult rawResult) {
        ScanRecord record = rawResult.getScanRecord();
        // The name may stay null when neither the scan record nor the device has one.
        String name = record != null ? record.getDeviceName() : null;
        if (name == null) {
            // Fall back to the name the device itself reports
            BluetoothDevice scannedDevice = rawResult.getDevice();
            name = scannedDevice != null ? scannedDevice.getName() : null;
        }
        this.deviceName = name;
        BluetoothDevice device = rawResult.getDevice();
        String address = device != null ? device.getAddress() : null;
        // The address is the only required field: a null device or address reaches the
        // IllegalArgumentException at the end.
        if (address != null) {
            this.address = address;
            this.rssi = (short) rawResult.getRssi();
            // getDevice() is non-null here, since the address was just read from it.
            this.deviceClass = rawResult.getDevice().getBluetoothClass();
            SparseArray<byte[]> manufacturerSpecificData = null;
            ScanRecord record2 = rawResult.getScanRecord();
            if (record2 != null) {
                manufacturerSpecificData = record2.getManufacturerSpecificData();
            }
            // A device advertising no manufacturer data gets an empty array keyed by manufacturer
            // ID rather than null.
            this.manufacturerData = manufacturerSpecificData == null ? new SparseArray<>() : manufacturerSpecificData;
            ScanRecord record3 = rawResult.getScanRecord();
            List<ParcelUuid> serviceUuid;
            if (record3 != null && (serviceUuid = record3.getServiceUuids()) != null) {
                // Capacity is the source list's size; each ParcelUuid is unwrapped to its UUID,
                // keeping the advertised order.
                List<UUID> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(serviceUuid, 10));
                for (ParcelUuid item : serviceUuid) {
                    destination.add(item.getUuid());
                }
                this.serviceUuids = destination;
                return;
            }
            // No scan record, or no advertised service UUIDs, gives an empty list.
            this.serviceUuids = CollectionsKt.emptyList();
            return;
        }
        throw new IllegalArgumentException();
    }
}
