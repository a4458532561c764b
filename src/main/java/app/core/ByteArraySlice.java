/*
 * Presents length bytes of a backing array starting at offset, turning every view index into a
 * backing index by adding offset.
 */
package app.core;

import java.util.Arrays;

public final class ByteArraySlice implements ByteArrayView {
    private final int length;
    private final byte[] bytes;
    private final int offset;

    public ByteArraySlice(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int getLength() {
        return this.length;
    }

    /**
     * The second argument is used as an end index relative to the slice, not as a count; with
     * offset 4, (1, 3) copies backing indices 5 and 6.
     */
    @Override
    public byte[] copyOfRange(int offset, int length) {
        return Arrays.copyOfRange(this.bytes, this.offset + offset, this.offset + length);
    }

    @Override
    public byte get(int index) {
        return this.bytes[this.offset + index];
    }

    /**
     * Renders "0x" followed by the hex of only the slice's bytes.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("0x");
        builder.append(HexKt.toHexString(this.bytes, this.offset, this.getLength()));
        return builder.toString();
    }
}
