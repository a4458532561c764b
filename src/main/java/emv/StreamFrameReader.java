/*
 * Reads one frame per call from a byte source. It feeds chunks into a CommandAccumulator and keeps
 * the unread tail of the current chunk for the next call.
 */
package emv;

import app.bluetooth.ByteSource;
import app.core.ByteArrayView;
import java.io.IOException;

public final class StreamFrameReader implements FrameReader {

    private final ByteSource source;
    private CommandAccumulator parser;
    private byte[] buffer;
    private int position;

    public StreamFrameReader(ByteSource source) {
        this.source = source;
        parser = new CommandAccumulator();
        buffer = new byte[0];
    }

    @Override
    public Frame read() {
        while (!parser.isComplete()) {
            // Fetches a new chunk only when the current one is used up. A null view or a null copy
            // returns null and keeps the partial frame.
            if (position == buffer.length) {
                ByteArrayView view = source.read();
                if (view == null) {
                    return null;
                }
                byte[] data = view.copyOfRange(0, view.getLength());
                if (data == null) {
                    return null;
                }
                buffer = data;
                position = 0;
            }
            // Offers the rest of the chunk; the returned index marks where the next frame starts.
            position = FrameAccumulator.appendDefault(parser, buffer, position, 0, 4, null);
        }
        Frame result = parser.takeCommand();
        // Starts a fresh accumulator so the next read begins at a new header.
        parser = new CommandAccumulator();
        return result;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
