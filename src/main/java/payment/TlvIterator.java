/*
 * Walks BER-TLV entries in source.buffer from offset 0, each next() reading a tag, a length and a
 * value and leaving position just after that value. hasNext stays true until position reaches
 * source.buffer.length, and malformed or truncated input throws NoSuchElementException("Bad
 * format").
 */
package payment;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class TlvIterator<T> implements Iterator<T> {
    private BerEncoder source;
    private int position;

    TlvIterator(final BerEncoder source) {
        this.source = source;
        this.position = 0;
    }


    @Override
    public final boolean hasNext() {
        return this.position < this.source.buffer.length;
    }


    @Override
    public final T next() {
        if (this.position >= this.source.buffer.length) throw new NoSuchElementException();
        Tlv next = new Tlv();
        next.start = nextByte();
        // Multi-byte tag: further bytes follow while the high bit is set
        if ((next.start & 0x1F) == 31) {
            // For example 9F 02: 0x9F & 0x1F = 31, so start becomes 0x9F02, and 0x02 has no high
            // bit, so the tag ends at two bytes; a tag needing more than four bytes throws.
            next.start <<= 8;
            next.start += nextByte();
            if ((next.start & 0x80) == 128) {
                next.start <<= 8;
                next.start += nextByte();
                if ((next.start & 0x80) == 128) {
                    next.start <<= 8;
                    next.start += nextByte();
                    if ((next.start & 0x80) == 128) throw new NoSuchElementException("Bad format");
                }
            }
        }
        next.length = nextByte();
        // Long-form length: the low bits give the number of big-endian length bytes
        if (next.length > 127) {
            int count = next.length & 0x7F;
            next.length = 0;
            int i = 0;
            while (i < count) {
                // For example 82 01 00 gives count 2 and length 0x0100 = 256, while 81 C8 gives
                // count 1 and length 200.
                next.length |= nextByte() << (count - ++i) * 8;
            }
        }
        // A four-byte length above Integer.MAX_VALUE turns negative and is rejected here too.
        if (next.length < 0 || next.length > this.source.buffer.length - this.position) throw new NoSuchElementException("Bad format");
        next.data = new byte[next.length];
        System.arraycopy(this.source.buffer.data, this.position, next.data, 0, next.length);
        this.position += next.length;
        return (T)next;
    }


    private int nextByte() {
        if (this.position >= this.source.buffer.length) throw new NoSuchElementException("Bad format");
        return this.source.buffer.data[this.position++] & 0xFF;
    }


    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
