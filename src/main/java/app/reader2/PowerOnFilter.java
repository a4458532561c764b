/*
 * Selects Low Energy readers that advertise a given service UUID and whose advertised state is
 * power-on. The UUID goes into the scan filter, so the scanner does the first cut. matchesDevice
 * then accepts everything, and matchesState decides by decoding the device's scan record into a
 * StateMachine.
 */
package app.reader2;

import java.util.UUID;

import app.bluetooth.ScanFilter2;
import app.bluetooth.AdvertisedReader;
import app.bluetooth.DiscoveredDevice;
import app.bluetooth.ScanType;
import app.statemachine.PowerState;
import app.statemachine.StateMachine;
import card.reader.DatecsVersion;

public final class PowerOnFilter implements DeviceFilter {

    private final DatecsVersion deviceModel;
    private final ScanFilter2 scanFilter;

    public PowerOnFilter(final DatecsVersion deviceModel, final UUID uuid) {
        this.deviceModel = deviceModel;

        // The service UUID check is done by the scanner through this filter, so matchesDevice has
        // nothing further to test.
        scanFilter = new ScanFilter2.Builder(ScanType.LowEnergy)
                .setServiceUuid(uuid)
                .build();
    }

    @Override
    public final ScanFilter2 getScanFilter() {
        return scanFilter;
    }

    @Override
    public boolean matchesDevice(final DiscoveredDevice result) {
        return true;
    }

    @Override
    public final boolean matchesState(final DiscoveredDevice result) {
        final StateMachine stateMachine = StateMachine.Companion.forRecord(AdvertisedReader.getScanRecord(result));
        // When no StateMachine can be built from the record, null is compared with PowerOn and the
        // device is rejected.
        return (stateMachine != null ? stateMachine.getState() : null) == PowerState.PowerOn;
    }

    @Override
    public final DatecsVersion getDeviceModel() {
        return this.deviceModel;
    }

}
