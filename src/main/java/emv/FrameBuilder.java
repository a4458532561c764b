/*
 * Builds an outgoing frame. It writes a 6-byte header with the class byte, the two parameter bytes
 * and a big-endian payload length, then the payload slice, then a final check byte computed over
 * everything before it. Without setPayload, the payload is empty and build yields a 7-byte frame.
 */
package emv;

import kotlin.collections.ArraysKt;
import tlv.ChecksumKt;

public final class FrameBuilder {

    private final short classByte;
    private final int parameters;
    private byte[] payload;
    private int offset;
    private int length;

    public FrameBuilder(short classByte, int parameters) {
        this.classByte = classByte;
        this.parameters = parameters;
        payload = new byte[0];
        length = 0;
    }

    public final Frame build() {
        int payloadSize = length;
        // 6-byte header, payload, trailing check byte
        byte[] result = new byte[payloadSize + 7];
        result[0] = (byte) classByte;
        result[1] = (byte) ((parameters >> 8) & 0xFF);
        result[2] = (byte) (parameters & 0xFF);
        // Byte 3 is left at zero, and only the low 16 bits of the length are written.
        result[4] = (byte) ((payloadSize >> 8) & 0xFF);
        result[5] = (byte) (payloadSize & 0xFF);
        // Copies length bytes of payload starting at offset, so the range set by setPayload must
        // lie inside the array.
        System.arraycopy(payload, offset, result, 6, payloadSize);
        int checkByteIndex = ArraysKt.getLastIndex(result);
        result[checkByteIndex] = ChecksumKt.checksum(result, 0, checkByteIndex);
        return new RawContainer(result, 0, result.length);
    }

    /**
     * Keeps a reference to the array rather than a copy, so changes made to it before build show
     * up in the frame.
     */
    public final FrameBuilder setPayload(byte[] payload, int offset, int length) {
        this.payload = payload;
        this.offset = offset;
        this.length = length;
        return this;
    }

    /**
     * Selects the whole array: flags 6 reset offset to 0 and set length to data.length.
     */
    public final FrameBuilder setPayload(byte[] payload) {
        return setPayloadDefaults(this, payload, 0, 0, 6, null);
    }

    /**
     * Selects from offset to the end: flag 4 sets length to data.length - offset. For example, a
     * 10-byte array with offset 3 gives length 7.
     */
    public final FrameBuilder setPayload(byte[] payload, int offset) {
        return setPayloadDefaults(this, payload, offset, 0, 4, null);
    }

    public static FrameBuilder setPayloadDefaults(
            FrameBuilder frameBuilder, byte[] data, int offset, int length,
            int flags, Object unused) {
        if ((flags & 2) != 0) {
            offset = 0;
        }
        if ((flags & 4) != 0) {
            length = data.length - offset;
        }
        return frameBuilder.setPayload(data, offset, length);
    }
}
