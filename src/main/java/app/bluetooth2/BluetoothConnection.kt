/*
 * Creates one RFCOMM socket transport for the device and UUID on first use, caches it, and hands
 * out readers and writers from it while slowing down reconnects after a close. getConnection
 * builds a SocketConnection under the lock and gives it three callbacks. onConnectionEstablished
 * clears the close timestamp. onConnectionClosed records the timestamp and drops the cached
 * transport. canTryConnect gates the worker's connect attempt. close and onLinkStateChanged signal
 * the shared condition so a waiting attempt wakes early.
 */
package app.bluetooth2

import android.bluetooth.BluetoothDevice
import android.os.SystemClock
import app.bluetooth.ConnectionLock
import app.bluetooth.ByteSource as Reader
import app.bluetooth.BluetoothSocket as Writer
import app.platform.Logger2
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class BluetoothConnection(
    private val device: BluetoothDevice,
    private val uuid: UUID,
    private val listener: ConnectionLock
) : Connection {

    private val logger = Logger2.LogTags.getClassicCharacteristic().withTag(device.address)

    private val lock = ReentrantLock()
    private val lockCondition = lock.newCondition()

    /**
     * Zero means no close since the last successful connect, so only the first close after that
     * sets a timestamp.
     */
    private var closedAtMillis: Long = 0
    private var transport: Transport? = null

    @Volatile
    private var destroyed = false

    // Allows a new attempt right away if the last close is older than 10 seconds, otherwise waits for a signal
    private fun canTryConnect(): Boolean = lock.withLock {
        val sinceLastError = SystemClock.elapsedRealtime() - closedAtMillis
        // Example: a close 4 s ago waits up to 10 s and returns true on a signal or false on
        // timeout. With closedAtMillis at 0 the difference is the whole uptime.
        sinceLastError > TimeUnit.SECONDS.toMillis(10) || lockCondition.await(10, TimeUnit.SECONDS)
    }

    @Throws(IOException::class)
    private fun getConnection(): Transport {
        if (destroyed) throw IOException("Connection is already destroyed")
        return lock.withLock {
            // Checked again under the lock in case close ran between the fast check and acquiring
            // the lock.
            if (destroyed) throw IOException("Connection is already destroyed")
            // A cached transport is reused, so every reader and writer shares one socket until
            // onConnectionClosed clears it.
            transport ?: run {
                val name = device.name ?: device.address
                val socket = device.createRfcommSocketToServiceRecord(uuid)
                SocketConnection(listener, name, socket, this::onConnectionEstablished, this::onConnectionClosed, this::canTryConnect, logger).also {
                    transport = it
                }
            }
        }
    }

    private fun onConnectionClosed() {
        lock.withLock {
            if (closedAtMillis == 0L) {
                closedAtMillis = SystemClock.elapsedRealtime()
                logger.log("Connection closed. Set last time to $closedAtMillis")
            }
            transport = null
        }
    }

    private fun onConnectionEstablished() {
        lock.withLock {
            closedAtMillis = 0
        }
    }

    override fun close() {
        lock.withLock {
            destroyed = true
            transport?.close()
            transport = null
            // Wakes any canTryConnect blocked in await.
            lockCondition.signalAll()
        }
    }

    override fun onLinkStateChanged(state: Int) {
        logger.log("onLinkStateChanged() state: $state")
        // For state 2 the backoff is reset and waiting canTryConnect calls wake and return true.
        if (state == 2) {
            lock.withLock {
                closedAtMillis = 0
                lockCondition.signalAll()
            }
        }
    }

    @Throws(IOException::class)
    override fun openReader(): Reader {
        return getConnection().openReader()
    }

    @Throws(IOException::class)
    override fun openWriter(): Writer {
        return getConnection().openWriter()
    }

    override fun getUuid(): UUID {
        return uuid
    }
}
