package app.bluetooth

import app.core.ByteArrayView
import java.io.Closeable

/**
 * An open write stream to a characteristic (the GATT writers' OneShotSink): each frame written
 * goes out in the characteristic's chunks; close hands the connection usage back.
 */
interface CharacteristicStream : ByteSink, Closeable

/**
 * A characteristic that frames can be written to.
 */
interface CharacteristicSource : Dispatcher.Characteristic {
    fun openStream(): CharacteristicStream
}

/**
 * A writable characteristic channel; its write sessions are its streams.
 */
interface WritableChannel : CharacteristicSource {
    fun createSession(): CharacteristicStream

    override fun openStream(): CharacteristicStream = createSession()
}

/**
 * The bytes that arrive from one characteristic (read answers, notifications): write appends,
 * onError fails every reader, close ends them. openReader gives the chunks that arrive from then on.
 */
interface Channel : Closeable {
    fun write(bs: ByteArray)

    fun onError(e: Throwable)

    fun openReader(): ByteSource
}

/**
 * Makes a characteristic's channel (onFetch runs each time a reader wants the next chunk) and its
 * writer (onWrite sends one range of a chunk; false means its acknowledgement comes later through
 * DataWriter.complete).
 */
interface ChannelFactory {
    fun create(onFetch: (PacketBuffer) -> Unit): Channel

    fun createWriter(onWrite: (DataWriter, ByteArrayView, Int, Int) -> Boolean): DataWriter
}

/**
 * Counts the open users of a shared resource: acquire is true for the first, release for the last.
 */
class RefCounter {
    private var count = 0

    @Synchronized
    fun acquire(): Boolean = ++count == 1

    @Synchronized
    fun release(): Boolean = count > 0 && --count == 0
}
