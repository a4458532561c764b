/*
 * Declares the frame contract and a singleton factory whose create wraps a byte range in a
 * RawContainer.
 */
package emv;

import app.bluetooth.ByteSink;
import app.storage2.CipherEngine;
import bytes.ByteList;
import codec.KeySet;
import java.io.IOException;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

public interface Frame {

    FrameFactory FACTORY = FrameFactory.INSTANCE;

    boolean isSigned();

    void writeTo(ByteSink sink) throws IOException;

    ByteList<Byte> getByteList();

    int getCode();

    byte[] getData();

    int getDataLength();

    boolean isEmpty();

    byte get(int index);

    int getTotalLength();

    short getClassByte();

    Message2 protect(CipherEngine cipherEngine, int sequenceNumber) throws DigestException, NoSuchAlgorithmException;

    KeySet getKeys();

    final class FrameFactory {

        public static final FrameFactory INSTANCE = new FrameFactory();

        private FrameFactory() {}

        public final Frame create(byte[] data, int offset, int length) {
            return new RawContainer(data, offset, length);
        }

        /**
         * Applies defaults before calling create. Flag bit 2 resets offset to 0, and bit 4 sets
         * length to data.length without subtracting offset. CommandAccumulator passes 6, so its
         * frame covers all of data. The last argument is ignored.
         */
        public static Frame createDefault(
                FrameFactory factory, byte[] data, int offset, int length,
                int flags, Object unused) {
            if ((flags & 2) != 0) {
                offset = 0;
            }
            if ((flags & 4) != 0) {
                length = data.length;
            }
            return factory.create(data, offset, length);
        }
    }
}
