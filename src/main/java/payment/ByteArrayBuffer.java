package payment;

/**
 * A growable byte array: data holds the bytes, the first length of them in use.
 */
public final class ByteArrayBuffer {
    public byte[] data = new byte[64];
    public int length = 0;

    /** Makes room for extra more bytes after length; data may be replaced. */
    public void ensureCapacity(final int extra) {
        if (length + extra > data.length) {
            final byte[] grown = new byte[Math.max(2 * data.length, length + extra)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
    }

    public void append(final byte[] bytes) {
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, data, length, bytes.length);
        length += bytes.length;
    }

    public void append(final byte b) {
        ensureCapacity(1);
        data[length++] = b;
    }
}
