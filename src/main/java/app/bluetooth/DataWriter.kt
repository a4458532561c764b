package app.bluetooth

import app.core.ByteArrayView
import java.io.IOException

/**
 * Where a link's writers put their chunks (PacketQueue for an SPP socket, the GATT writers for a
 * characteristic). After fail or close every write throws.
 */
interface DataWriter {
    @Throws(IOException::class)
    fun write(chunk: ByteArrayView, length: Int)

    fun fail(error: Throwable)

    fun close()

    /** The last range handed on was acknowledged (a GATT write callback); a link that sends at once has none. */
    fun complete() {}
}

/**
 * Hands each chunk to [onWrite] (the writer itself, the chunk, and the range to send) on the
 * writing thread.
 */
class PacketQueue(
    private val onWrite: (DataWriter, ByteArrayView, Int, Int) -> Boolean
) : DataWriter {
    @Volatile
    private var failure: Throwable? = null

    @Volatile
    private var closed = false

    override fun write(chunk: ByteArrayView, length: Int) {
        failure?.let { throw IOException("Link failed", it) }
        if (closed) throw IOException("Link closed")
        onWrite(this, chunk, 0, length)
        failure?.let { throw IOException("Link failed", it) }
    }

    override fun fail(error: Throwable) {
        failure = error
    }

    override fun close() {
        closed = true
    }
}
