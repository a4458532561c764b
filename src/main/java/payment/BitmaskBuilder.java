/*
 * Sets bits in a long by one-based position from 1 to 63, returning itself so calls can chain.
 */
package payment;

public final class BitmaskBuilder {

    public long bits = 0L;

    public final BitmaskBuilder setBit(int position) {
        if (position > 0 && position <= 63) {
            bits |= 1L << (position - 1);
            return this;
        }
        throw new IndexOutOfBoundsException();
    }
}
