/*
 * Describes a card reader terminal: its id, model, version strings, color, flags, software info
 * and battery status. The eight-argument constructor stores its values as given. The Level2
 * constructor reads the Device's fields and derives the battery status from the Level2 value. The
 * CardReader constructor delegates to the Level2 constructor, passing the reader's session.
 */
package app.payment;

import card.reader.CardReader;
import card.reader.Device;
import card.reader.DatecsVersion;
import card.reader.DeviceColor;
import card.reader.Level2;
import card.reader.ReaderFlags;
import card.reader.ReaderSoftwareInfo;

public final class TerminalInfo {

    private final String id;
    private final DatecsVersion model;
    private final String version;
    private final DeviceColor mode;
    private final String serialNumber;
    private final ReaderFlags firmwareVersion;
    private final ReaderSoftwareInfo connection;
    private final BatteryStatus batteryStatus;

    public final BatteryStatus getBatteryStatus() {
        return this.batteryStatus;
    }

    /**
     * Returns the ReaderFlags value, which is the constructor's sixth argument.
     */
    public final ReaderFlags getModel() {
        return this.firmwareVersion;
    }

    public final DeviceColor getMode() {
        return this.mode;
    }

    /**
     * Returns the DatecsVersion, which is the constructor's second argument.
     */
    public final DatecsVersion getVersion() {
        return this.model;
    }

    /**
     * Returns the constructor's third argument, the field named version.
     */
    public final String getSerialNumber() {
        return this.version;
    }

    /**
     * Returns the constructor's fifth argument, the field named serialNumber.
     */
    public final String getFirmwareVersion() {
        return this.serialNumber;
    }

    public final ReaderSoftwareInfo getConnection() {
        return this.connection;
    }

    public final String getId() {
        return this.id;
    }

    public TerminalInfo(String id, DatecsVersion model, String version, DeviceColor mode, String serialNumber, ReaderFlags firmwareVersion, ReaderSoftwareInfo connection, BatteryStatus batteryStatus) {
        this.id = id;
        this.model = model;
        this.version = version;
        this.mode = mode;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.connection = connection;
        this.batteryStatus = batteryStatus;
    }

    // Convenience constructor from Device + CardReader
    public TerminalInfo(String id, Device listener, CardReader sessionData) {
        // The session must resolve to the Level2 constructor, since that is the only other
        // three-argument constructor taking a Device.
        this(id, listener, sessionData.getSession());
    }

    // Convenience constructor from Device + Level2
    public TerminalInfo(String id, Device listener, Level2 sessionData) {
        // A Level2.Ranged value gives Charging. A RangedFlagged value gives LowLevel at 30 percent
        // or less, so 30 gives LowLevel and 31 gives NotCharging. Anything else, including null,
        // gives NotCharging.
        this(
                id,
                listener.getModel(),                   // model
                listener.getVersion(),                 // version
                listener.getMode(),                    // mode
                listener.getSerialNumber(),            // serialNumber
                listener.getFirmwareVersion(),         // firmwareVersion
                listener.getConnection(),              // connection
                sessionData instanceof Level2.Ranged ? BatteryStatus.Charging
                        : sessionData instanceof Level2.RangedFlagged && ((Level2.RangedFlagged) sessionData).getPercent() <= 30
                        ? BatteryStatus.LowLevel : BatteryStatus.NotCharging
        );
    }
}
