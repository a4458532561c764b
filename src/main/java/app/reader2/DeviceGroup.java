/*
 * Pairs one reader model with the list of scan results found for it. The list reference is stored
 * and returned as given, so changes made through it are seen by every holder.
 */
package app.reader2;

import java.util.List;

import card.reader.DatecsVersion;

/**
 * Groups scanned devices by model.
 */

public final class DeviceGroup {

    private final DatecsVersion deviceModel;
    private final List<ScanResultInfo> devices;

    public DeviceGroup(final DatecsVersion deviceModel, final List<ScanResultInfo> devices) {
        this.deviceModel = deviceModel;
        this.devices = devices;
    }

    public final List<ScanResultInfo> getDevices() {
        return this.devices;
    }

    public final DatecsVersion getDeviceModel() {
        return this.deviceModel;
    }
}
