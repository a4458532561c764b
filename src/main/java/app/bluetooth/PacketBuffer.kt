package app.bluetooth

import app.core.ByteArrayView
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One reader's place in a PacketBuffer: the chunks appended since it was opened.
 */
class PaymentRecord internal constructor() {
    internal val chunks = ArrayDeque<ByteArrayView>()
}

/**
 * The bytes read from a link, handed to every reader opened on it (newReader). read() waits for
 * the next chunk; it gives null once the buffer is closed and throws once it has failed.
 */
class PacketBuffer {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val readers = mutableListOf<PaymentRecord>()
    private var closed = false
    private var failure: Throwable? = null

    fun append(bytes: ByteArray, offset: Int, length: Int) {
        val chunk = ByteArrayView.Companion.INSTANCE.createView(bytes.copyOfRange(offset, offset + length), 0, length)
        lock.withLock {
            readers.forEach { it.chunks.addLast(chunk) }
            changed.signalAll()
        }
    }

    fun newReader(): PaymentRecord = lock.withLock {
        PaymentRecord().also { readers += it }
    }

    /** True when the reader was open here; its chunks are dropped and a read waiting on it ends. */
    fun release(record: PaymentRecord): Boolean = lock.withLock {
        readers.remove(record).also { changed.signalAll() }
    }

    @Throws(IOException::class)
    fun read(record: PaymentRecord): ByteArrayView? = lock.withLock {
        while (true) {
            record.chunks.removeFirstOrNull()?.let { return it }
            failure?.let { throw IOException("Link failed", it) }
            if (closed || record !in readers) return null
            changed.awaitUninterruptibly()
        }
        @Suppress("UNREACHABLE_CODE")
        null
    }

    fun close() = lock.withLock {
        closed = true
        changed.signalAll()
    }

    fun fail(error: Throwable) = lock.withLock {
        failure = error
        changed.signalAll()
    }
}
