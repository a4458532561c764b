/*
 * Immutable holder for a reader's serial number, flags, software info and battery level; every
 * field is set once by the constructor and only read afterwards through the getters.
 */
package emv;

import card.reader.Level2;
import card.reader.ReaderFlags;
import card.reader.ReaderSoftwareInfo;

public final class ConnectionParams {

    private final String serialNumber;
    private final ReaderFlags flags;
    private final ReaderSoftwareInfo firmwareVersion;
    private final Level2 batteryLevel;

    /**
     * Stores the arguments as given, with no null checks and no copying.
     */
    public ConnectionParams(String serialNumber, ReaderFlags flags, ReaderSoftwareInfo firmwareVersion, Level2 batteryLevel) {
        this.serialNumber = serialNumber;
        this.flags = flags;
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
    }

    public final Level2 getBatteryLevel() {
        return batteryLevel;
    }

    public final ReaderFlags getFlags() {
        return flags;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final ReaderSoftwareInfo getFirmwareVersion() {
        return firmwareVersion;
    }
}
