/*
 * Adapts a java.nio FileChannel to WritableFileChannel by delegating each call to it. close,
 * isOpen and write pass IOException on as declared. getSize, seek and transferTo declare nothing,
 * so they rethrow any checked exception from the channel unchanged through sneakyThrow instead of
 * wrapping it.
 */
package app.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public final class FileChannelWrapper implements WritableFileChannel, WritableByteChannel {
    private final FileChannel channel;

    public FileChannelWrapper(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public void close() throws IOException {
        this.channel.close();
    }

    @Override
    public boolean isOpen() {
        return this.channel.isOpen();
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        return this.channel.write(buffer);
    }

    @Override
    public long getSize() {
        try {
            return this.channel.size();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void seek(long position) {
        try {
            this.channel.position(position);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void transferTo(WritableFileChannel destination, long position, long count) {
        try {
            // Copies up to count bytes starting at position in this file into destination, which
            // is accepted because WritableFileChannel is a WritableByteChannel; this channel's own
            // position is left unchanged.
            this.channel.transferTo(position, count, destination);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast to T is erased, so the original exception is thrown as is. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(e)" where a statement must end
        // the method.
        throw (T) error;
    }
}
