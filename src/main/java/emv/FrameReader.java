/*
 * Declares a closeable source that yields one frame for each read call.
 */
package emv;

import java.io.Closeable;

public interface FrameReader extends Closeable {

    Frame read();
}
