/*
 * Concatenates input streams appended one at a time into a single readable stream and keeps a
 * running sum of the lengths callers declare for them. Each append rebuilds the underlying
 * SequenceInputStream over the whole list. Every read, skip, mark and close call is forwarded to
 * whichever sequence is current.
 */
package app.http

import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Collections

class ChainedInputStream : InputStream {

    private val streams: MutableList<InputStream> = mutableListOf()

    private var current: SequenceInputStream

    /**
     * Sum of the declared lengths passed to append, not a count of the bytes actually read.
     */
    private var length: Long = 0

    constructor(proxy: SequenceInputStream = SequenceInputStream(Collections.emptyEnumeration())) : super() {
        current = proxy
    }

    fun append(inputStream: InputStream, length: Long) {
        streams += inputStream
        this.length += length
        // The new sequence starts again from the first appended stream, which continues from
        // wherever its own position already is.
        current = SequenceInputStream(Collections.enumeration(streams))
    }

    override fun read() = current.read()
    override fun read(buffer: ByteArray) = current.read(buffer)
    override fun read(buffer: ByteArray, offset: Int, length: Int) = current.read(buffer, offset, length)
    override fun available() = current.available()
    override fun close() = current.close()
    override fun skip(n: Long): Long = current.skip(n)
    override fun mark(readlimit: Int) = current.mark(readlimit)
    override fun markSupported(): Boolean = current.markSupported()
    override fun reset() = current.reset()

    fun getLength() = length
}
