/*
 * Collects one length-prefixed frame from byte chunks. It first gathers a 6-byte header and reads
 * the payload length from header bytes 4–5, big-endian. It then grows the buffer to hold the
 * header, the payload and one check byte, and keeps filling it until isComplete reports true.
 */
package emv;

public abstract class FrameAccumulator<T> {

    private byte[] buffer = new byte[6];
    private int expected = 6;
    private int filled;

    /**
     * Returns the index in src just past the consumed bytes, so callers pass it back as the next
     * offset. Example: a 10-byte chunk whose header declares length 2 copies 6, sets expected to
     * 9, takes 3 more and returns offset + 9.
     */
    public final int append(byte[] src, int offset, int length) {
        int copied = Math.min(expected - filled, length);
        System.arraycopy(src, offset, buffer, filled, copied);
        filled += copied;
        // Once the 6-byte header is in, grow the buffer to header + payload + check byte
        if (filled == expected && filled == 6) {
            int dataLength = ((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF);
            expected = dataLength + 6 + 1;
            byte[] newBuffer = new byte[expected];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            // Consumes the payload bytes that follow the header in this same chunk right away.
            // Since expected becomes at least 7, this branch runs at most once per accumulator.
            int extra = Math.min(expected - 6, length - copied);
            System.arraycopy(src, offset + copied, newBuffer, buffer.length, extra);
            filled = buffer.length + extra;
            buffer = newBuffer;
            copied += extra;
        }
        return copied + offset;
    }

    public final byte[] getBuffer() {
        return buffer;
    }

    public final boolean isComplete() {
        return expected == filled;
    }

    /**
     * Flag 2 resets offset to 0, and flag 4 sets length to the rest of src after offset. The
     * readers pass 4 to offer the whole remaining chunk. A non-null last argument throws.
     */
    public static int appendDefault(
            FrameAccumulator accumulator, byte[] src, int offset, int length, int flags, Object unused) {
        if (unused != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: append");
        }
        if ((flags & 2) != 0) {
            offset = 0;
        }
        if ((flags & 4) != 0) {
            length = src.length - offset;
        }
        return accumulator.append(src, offset, length);
    }
}
