package crypto;

/**
 * Checks a value before it is written to a characteristic.
 */
public final class Packets {

    /** The longest attribute value (Bluetooth Core, ATT). */
    public static final int MAX_VALUE_LENGTH = 512;

    private Packets() {
    }

    /**
     * A value for one write must fit one attribute value; a long write (queued in parts) may be
     * longer. The packet is returned as it is.
     */
    public static byte[] prepare(byte[] packet, boolean longWrite) {
        if (!longWrite && packet.length > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("Packet of " + packet.length + " bytes exceeds "
                    + MAX_VALUE_LENGTH + " bytes");
        }
        return packet;
    }
}
