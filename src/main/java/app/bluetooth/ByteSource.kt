package app.bluetooth

import app.core.ByteArrayView
import java.io.Closeable

/**
 * Where reader bytes come from, one chunk per read; null when the link has ended.
 */
interface ByteSource : Closeable {
    fun read(): ByteArrayView?
}
