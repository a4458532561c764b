/*
 * Extends WritableByteChannel with size, seek and transfer to another channel; the companion's
 * wrap adapts a java.nio FileChannel through FileChannelWrapper.
 */
package app.core;

import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public interface WritableFileChannel extends WritableByteChannel {
    long getSize();

    void seek(long position);

    /**
     * Copies count bytes from position in this channel into destination.
     */
    void transferTo(WritableFileChannel destination, long position, long count);

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final WritableFileChannel wrap(FileChannel channel) {
            return new FileChannelWrapper(channel);
        }
    }

    WritableFileChannel.Companion Companion = WritableFileChannel.Companion.INSTANCE;
}
