package app.reader2;

import app.bluetooth.ScanFilter2;
import app.bluetooth.DiscoveredDevice;
import card.reader.DatecsVersion;

/**
 * An implementation decides both which devices belong to a model and whether a device is currently
 * ready.
 */
public interface DeviceFilter {

    /**
     * @return the filter applied to the Bluetooth scan.
     */
    ScanFilter2 getScanFilter();

    /**
     * Checks the result's identity, while matchesState checks its current state.
     */
    boolean matchesDevice(final DiscoveredDevice result);

    boolean matchesState(final DiscoveredDevice result);

    DatecsVersion getDeviceModel();
}
