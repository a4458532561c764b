/*
 * Wraps one Bluetooth socket as a reference-counted transport, and the first reader or writer
 * starts a worker thread. The worker connects while holding the shared connection gate, then
 * copies socket input into a PacketBuffer until end of stream. Writes go through a PacketQueue to
 * the socket output stream. State moves from 0 to 1 to 2 under the lock with signals, so
 * openReader and PacketWriter.write block until the socket is connected or closed. Dropping the
 * last reference closes the buffer, the queue and the socket.
 */
package app.bluetooth2

import android.bluetooth.BluetoothSocket
import app.bluetooth.ConnectionLock
import app.bluetooth.PacketBuffer
import app.bluetooth.PacketQueue
import app.bluetooth.ByteSource as Reader
import app.bluetooth.BluetoothSocket as Writer
import app.bluetooth.DataWriter
import app.core.ByteArrayView as DataChunk
import app.platform.Logger2
import app.scheduler.ThreadFactory
import app.bluetooth.PaymentRecord
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SocketConnection(
    private val connectionGate: ConnectionLock,
    private val name: String,
    private val socket: BluetoothSocket,
    private val onConnected: () -> Unit,
    private val onClosed: () -> Unit,
    private val canConnect: () -> Boolean,
    private val logger: Logger2
) : Transport {

    private val lock = ReentrantLock()
    private val lockCondition = lock.newCondition()

    @Volatile
    private var refCount: Int = 0

    // 0 = not connected yet, 1 = connected, 2 = closed
    @Volatile
    private var state: Int = 0

    private val reader = PacketBuffer()

    /**
     * The queue delivers each chunk to onWriteData on the socket output stream.
     */
    private val writer = PacketQueue(::onWriteData)

    private fun acquireRef() {
        val refs: Int
        lock.withLock {
            refCount++
            refs = refCount
        }
        // Only the step from 0 to 1 references starts the worker thread.
        if (refs == 1) {
            ThreadFactory.factory.newThread("bt-worker-$name", true, ::doRead).start()
        }
    }

    private fun doRead() {
        logger.log("Starting thread, state: $state")
        if (canConnect()) {
            var error: Throwable? = null
            try {
                // Waits at most 1 s for the shared gate, and a timeout goes through the error path
                // below.
                if (!connectionGate.lock("Connection", 1, TimeUnit.SECONDS)) {
                    throw TimeoutException()
                }
                try {
                    // Connects only if close has not already moved the state away from 0.
                    if (state == 0) {
                        socket.connect()
                        onConnected.invoke()
                    }
                } finally {
                    connectionGate.unlock()
                }
                val connected = lock.withLock {
                    // Wakes waiters in both cases, and if close set state 2 first the read loop is
                    // skipped.
                    lockCondition.signalAll()
                    if (state != 0) false
                    else {
                        state = 1
                        true
                    }
                }
                if (connected) {
                    socket.use {
                        // Reads up to 64 bytes at a time, and a read of -1 at end of stream ends
                        // the loop.
                        val buffer = ByteArray(0x40)
                        var read = 0
                        while (read >= 0) {
                            read = it.inputStream.read(buffer)
                            if (read > 0) {
                                reader.append(buffer, 0, read)
                            }
                        }
                        reader.close()
                    }
                }
            } catch (t: Throwable) {
                error = t
            }
            // The failure goes to both the buffer and the queue, so blocked readers and writers
            // receive the error.
            error?.also {
                logger.log("Reading error", it)
                reader.fail(it)
                writer.fail(it)
            }
        } else {
            // If canConnect refuses, both sides close without an error.
            reader.close()
            writer.close()
        }
        // Every path ends in state 2 with a signal, so a waiting openReader sees the failure.
        lock.withLock {
            state = 2
            lockCondition.signalAll()
        }
        onClosed.invoke()
        logger.log("Stopping thread")
    }

    private fun onWriteData(dataWriter: DataWriter, chunk: DataChunk, from: Int, to: Int): Boolean {
        try {
            val stream = socket.outputStream
            stream.write(chunk.copyOfRange(from, to))
            stream.flush()
            logger.log("Device -> Peripheral $chunk")
        } catch (e: IOException) {
            // Closing the socket also makes the worker's blocking read end.
            dataWriter.fail(e)
            reader.fail(e)
            socket.close()
        }
        return true
    }

    @Throws(IOException::class)
    private fun releaseRef() {
        val refs: Int
        lock.withLock {
            refCount--
            refs = refCount
        }
        when {
            // A negative count means a reference was released more times than it was acquired.
            refs < 0 -> throw AssertionError("Unexpected refs count $refs")
            refs == 0 -> {
                reader.close()
                writer.close()
                socket.close()
            }
        }
    }

    @Throws(IOException::class)
    override fun openReader(): Reader {
        acquireRef()
        if (state == 0) {
            lock.withLock {
                // Waits for the worker's signal after it connects or closes. State 2 means no
                // connection, so the reference just taken is returned before throwing.
                // Checked again under the lock: the worker may have signalled already.
                if (state == 0) lockCondition.awaitUninterruptibly()
            }
            // The reference just taken is returned before throwing, so the count stays balanced.
            if (state == 2) {
                releaseRef()
                throw IOException("Connection to $name can not be established")
            }
        }
        return PacketReader(reader.newReader())
    }

    override fun close() {
        lock.withLock {
            state = 2
            lockCondition.signalAll()
        }
        socket.close()
        reader.close()
        writer.close()
    }

    override fun openWriter(): Writer {
        // No wait for the connection happens here, and write blocks instead.
        val w = PacketWriter(writer)
        acquireRef()
        return w
    }

    inner class PacketWriter(private var sink: DataWriter?) : Writer {
        private val closed = AtomicBoolean(false)
        override fun write(chunk: DataChunk) {
            // Blocks until the worker signals that it connected or closed.
            if (state == 0) {
                lock.withLock {
                    if (state == 0) lockCondition.awaitUninterruptibly()
                }
            }
            // After close the sink is null, so later writes are dropped.
            sink?.write(chunk, chunk.length)
        }

        override fun close() {
            // compareAndSet lets only the first close call releaseRef.
            if (closed.compareAndSet(false, true)) {
                sink = null
                releaseRef()
            }
        }
    }

    inner class PacketReader(private var packet: PaymentRecord?) : Reader {
        override fun close() {
            packet?.also {
                // releaseRef runs only when the buffer confirms it released this reader, and
                // clearing packet makes a second close do nothing.
                if (reader.release(it)) {
                    releaseRef()
                }
            }
            packet = null
        }

        override fun read(): DataChunk? {
            // Returns null once the reader is closed.
            val data = packet?.let(reader::read)
            if (data != null) {
                logger.log("Device <- Peripheral $data")
            }
            return data
        }
    }
}
