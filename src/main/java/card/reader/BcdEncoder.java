/*
 * Writes a non-negative long into a byte range as packed BCD, two decimal digits per byte. The
 * digits are right-aligned and zero-padded on the left, and the constructor rejects negative
 * values.
 */
package card.reader;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;

public final class BcdEncoder implements ByteEncoder {
    private final long value;

    @Override
    public void encode(@NotNull byte[] bytes, int offset, int length) {

        byte[] result = new byte[length];
        int dest = ArraysKt.getLastIndex(result);
        long val = this.value;
        // Packs two decimal digits per byte, filling from the last byte backwards
        while (val > 0L && dest >= 0) {
            long u = val % 100L;
            // The tens digit goes in the high nibble. For example, 1234 with length 3 gives 00 12
            // 34, and zero gives all-zero bytes. Digits that don't fit in length bytes are
            // dropped.
            result[dest] = (byte) (u / 10 * 16 + u % 10);
            --dest;
            val /= 100;
        }

        System.arraycopy(result, 0, bytes, offset, length);
    }

    public BcdEncoder(long value) {
        this.value = value;
        if (value < 0L) {
            throw new IllegalArgumentException("Only positive values are allowed");
        }

    }
}
