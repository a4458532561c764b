/*
 * Defines a seekable byte store with byte and long reads and writes, bulk writes, position, size
 * and access to an underlying WritableFileChannel. The companion opens a File as a new
 * RandomAccessFileStream.
 */
package app.core;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Closeable, so close each instance after use; only readByte and writeByte declare IOException.
 */
public interface RandomAccessStorage extends Closeable {
    byte readByte() throws IOException;

    void writeByte(byte b) throws IOException;

    long getPosition();

    WritableFileChannel getChannel();

    long getSize();

    void writeLong(long value);

    long readLong();

    void seek(long pos);

    /**
     * Writes length bytes of buffer starting at buffer index offset.
     */
    void write(byte[] buffer, int offset, int length);

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final RandomAccessStorage open(File file) {
            return new RandomAccessFileStream(file);
        }
    }

    Companion Companion = RandomAccessStorage.Companion.INSTANCE;
}
