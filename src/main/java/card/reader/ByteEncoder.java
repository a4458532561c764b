/*
 * Declares how a value is written into a slice of a byte array. The factory's create always
 * returns a BcdEncoder for the given long.
 */
package card.reader;

public interface ByteEncoder {

    void encode(byte[] bytes, int offset, int length);

    ByteEncoderFactory COMPANION = ByteEncoderFactory.INSTANCE;

    public static final class ByteEncoderFactory {

        public static final ByteEncoderFactory INSTANCE = new ByteEncoderFactory();

        private ByteEncoderFactory() {
        }

        public final ByteEncoder create(long value) {
            return new BcdEncoder(value);
        }
    }
}
