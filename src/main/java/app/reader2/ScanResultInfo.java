/*
 * Holds one scanned reader's name, product color, address, serial number, model code and paired
 * flag. All are set once by the constructor and read back through getters.
 */
package app.reader2;

import card.reader.DeviceColor;

/**
 * Abstract devices scanned so it is easier to handle.
 */

public final class ScanResultInfo {

    private final String name;
    private final DeviceColor productColor;
    private final String address;
    private final String serialNumber;
    /**
     * Stored as a signed 16-bit value. A caller widening it to int must mask with 0xFFFF to read
     * codes above 32767 as positive.
     */
    private final short modelCode;
    private final boolean paired;

    /**
     * No argument is checked, so a null name, color, address or serial is passed through to the
     * getters unchanged.
     */
    public ScanResultInfo(final String name, final DeviceColor productColor, final String address,
                          final String serialNumber, final short modelCode, final boolean paired) {
        this.name = name;
        this.productColor = productColor;
        this.address = address;
        this.serialNumber = serialNumber;
        this.modelCode = modelCode;
        this.paired = paired;
    }

    public final String getSerialNumber() {
        return this.serialNumber;
    }

    public final String getAddress() {
        return this.address;
    }

    public final DeviceColor getProductColor() {
        return this.productColor;
    }

    public final String getName() {
        return this.name;
    }

    public final short getModelCode() {
        return this.modelCode;
    }

    public final boolean isPaired() {
        return this.paired;
    }

}
