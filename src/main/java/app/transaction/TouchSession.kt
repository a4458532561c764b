package app.transaction

import app.bluetooth.ByteSink
import emv.Frame
import java.io.Closeable

/**
 * An open link to the terminal's built-in reader: frames are written to it and read from it;
 * read() gives null once the link has ended.
 */
interface TouchSession : ByteSink, Closeable {
    fun read(): Frame?
}
