/*
 * Builds the objects that carry one GATT characteristic's data. The default factory for a
 * connection picks a writer class for each kind of characteristic and passes itself as the
 * ChannelFactory those classes use; the writable ones also get 20-byte chunks. Its BufferedChannel
 * collects incoming bytes in a PacketBuffer for any number of readers, calls onFetch before each
 * read, and counts readers across all channels in the shared RefCounter. Its AcknowledgedWriter
 * sends one chunk at a time and blocks until the chunk is acknowledged, the link fails, or the
 * writer is closed.
 */
package ble.gatt

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.ByteSource
import app.bluetooth.Channel
import app.bluetooth.ChannelFactory
import app.bluetooth.DataWriter
import app.bluetooth.PacketBuffer
import app.bluetooth.RefCounter
import app.core.ByteArrayView
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Makes the channel or writer for one characteristic, by what its properties allow (GattServiceImpl).
 */
interface CharacteristicFactory {
    fun createStreamableWritable(characteristic: BluetoothGattCharacteristic, notifying: Boolean): CharacteristicWriter

    fun createNotifiable(characteristic: BluetoothGattCharacteristic, notifying: Boolean): CharacteristicWriter

    fun createWritable(characteristic: BluetoothGattCharacteristic): CharacteristicWriter

    fun createReadableWriteable(characteristic: BluetoothGattCharacteristic): CharacteristicWriter

    fun createReadable(characteristic: BluetoothGattCharacteristic): CharacteristicWriter
}

/** True when every bit of [bits] is set. */
infix fun Int.has(bits: Int): Boolean = (this and bits) == bits

/**
 * The characteristics of one GATT connection. Writes go out in 20-byte pieces (the default ATT
 * payload). While any reader of its channels is open, the connection holds one usage (close()),
 * given back (releaseUsage()) when the last reader closes.
 */
internal class DefaultCharacteristicFactory(
    private val connection: GattConnection,
    private val readers: RefCounter
) : CharacteristicFactory, ChannelFactory {

    /**
     * Each create call makes a new object tied to this connection and to this factory, so all of
     * its channels share one reader count.
     */
    override fun createStreamableWritable(characteristic: BluetoothGattCharacteristic, notifying: Boolean): CharacteristicWriter =
        ChunkedGattWriter(connection, characteristic, this, notifying, CHUNK_SIZE)

    override fun createNotifiable(characteristic: BluetoothGattCharacteristic, notifying: Boolean): CharacteristicWriter =
        CharacteristicStreamBase(connection, characteristic, this, notifying)

    override fun createWritable(characteristic: BluetoothGattCharacteristic): CharacteristicWriter =
        WritableCharacteristicChannel(connection, characteristic, this, CHUNK_SIZE)

    override fun createReadableWriteable(characteristic: BluetoothGattCharacteristic): CharacteristicWriter =
        GattCharacteristicWriter(connection, characteristic, this, CHUNK_SIZE)

    override fun createReadable(characteristic: BluetoothGattCharacteristic): CharacteristicWriter =
        CharacteristicChannel(connection, characteristic, this)

    /**
     * ChannelFactory side: the characteristic classes call back here for their buffer and their
     * writer.
     */
    override fun create(onFetch: (PacketBuffer) -> Unit): Channel = BufferedChannel(onFetch)

    override fun createWriter(onWrite: (DataWriter, ByteArrayView, Int, Int) -> Boolean): DataWriter =
        AcknowledgedWriter(onWrite)

    private inner class BufferedChannel(private val onFetch: (PacketBuffer) -> Unit) : Channel {
        private val buffer = PacketBuffer()

        // Bytes that a read or notification delivers are appended for every reader. onError and
        // close end the buffer through fail and close.
        override fun write(bs: ByteArray) = buffer.append(bs, 0, bs.size)

        override fun onError(e: Throwable) = buffer.fail(e)

        override fun close() = buffer.close()

        override fun openReader(): ByteSource {
            // Each reader gets its own record in the buffer.
            val record = buffer.newReader()
            // The readers counter is shared by every channel of this factory. When acquire answers
            // true, connection.close() is called, and the matching release in close below gives
            // the usage back.
            if (readers.acquire()) connection.close()
            return object : ByteSource {
                override fun read(): ByteArrayView? {
                    // onFetch runs before every read, so a non-notifying characteristic asks the
                    // connection for a fresh value each time. The read then returns what the
                    // buffer holds for this record, which may be null.
                    onFetch(buffer)
                    return buffer.read(record)
                }

                override fun close() {
                    // Because of &&, readers.release() runs only when the buffer gives up this
                    // record. releaseUsage runs only when the counter also reports its last reader
                    // gone.
                    if (buffer.release(record) && readers.release()) connection.releaseUsage()
                }
            }
        }
    }

    /**
     * Hands each chunk to onWrite and, when onWrite leaves the acknowledgement for later, waits for
     * complete(), fail() or close(). One chunk at a time.
     */
    private class AcknowledgedWriter(
        private val onWrite: (DataWriter, ByteArrayView, Int, Int) -> Boolean
    ) : DataWriter {
        /**
         * writing serializes whole writes so that only one chunk is ever pending. lock guards the
         * flags below and is the only lock that complete, fail and close take, so they do not wait
         * for a write in progress.
         */
        private val writing = ReentrantLock()
        private val lock = ReentrantLock()
        private val acknowledged = lock.newCondition()
        /**
         * pending means a chunk is out and not yet acknowledged. failure and closed stick once
         * set, so every later write throws.
         */
        private var pending = false
        private var failure: Throwable? = null
        private var closed = false

        override fun write(chunk: ByteArrayView, length: Int) = writing.withLock {
            lock.withLock {
                // Checked before sending, so a failed or closed writer never hands a chunk to
                // onWrite.
                failure?.let { throw IOException("Link failed", it) }
                if (closed) throw IOException("Link closed")
                pending = true
            }
            // Called while lock is not held, so other threads can call complete, fail or close
            // during onWrite. A true result means this chunk needs no separate acknowledgement.
            val done = onWrite(this, chunk, 0, length)
            lock.withLock {
                // For example, if onWrite returns false and complete() comes later, the loop waits
                // until complete clears pending and signals, and write then returns normally. If
                // complete() ran during onWrite, pending is already false and there is no wait.
                if (done) pending = false
                while (pending && failure == null && !closed) acknowledged.await()
                // Failure is checked first, so a failed link reports the failure even if close
                // also came. A close while the chunk is still pending throws "Link closed"; a
                // close after the acknowledgement lets this write return.
                failure?.let { throw IOException("Link failed", it) }
                if (pending) throw IOException("Link closed")
            }
        }

        override fun complete() = lock.withLock {
            // Clears pending even when no write is waiting. The next write sets pending again, so
            // a stray complete has no lasting effect.
            pending = false
            acknowledged.signalAll()
        }

        override fun fail(error: Throwable) = lock.withLock {
            // Keeps only the latest error and never clears it.
            failure = error
            acknowledged.signalAll()
        }

        override fun close() = lock.withLock {
            // Leaves pending as it is, so a write that is still waiting ends with "Link closed".
            closed = true
            acknowledged.signalAll()
        }
    }

    private companion object {
        /**
         * 20 bytes is what a write can carry with the default 23-byte ATT MTU minus its 3-byte
         * header.
         */
        const val CHUNK_SIZE = 20
    }
}
