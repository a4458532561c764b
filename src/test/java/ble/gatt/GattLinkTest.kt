/*
 * Opens a GATT connection to StandInGattReader through GattConnection.FACTORY, finds the reader's
 * service after discovery and uses its characteristics. TX is a CharacteristicSource whose stream
 * takes frames and splits them into writes, and RX is a Channel whose reader gives back the
 * notified bytes. A ConnectionLock that always grants counts unlocks, so a test can see when the
 * connection lets its lock go. The tests cover a round trip, the reader switching off, the grace
 * period before close, a refused write and a failed discovery.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import org.robolectric.RuntimeEnvironment
import app.bluetooth.ByteSource
import app.bluetooth.Channel
import app.bluetooth.CharacteristicSource
import app.bluetooth.ConnectionLock
import app.core.ByteArrayView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The V2 reader link over BLE: GattConnection.FACTORY opens the GATT connection, its services come
 * from discovery, frames go out on TX in 20-byte writes and the answers come back as RX notifications.
 */
@RunWith(RobolectricTestRunner::class)
class GattLinkTest {

    /**
     * Incremented by each unlock call.
     */
    private val unlocks = AtomicInteger()
    private val lock = object : ConnectionLock {
        override fun lock(tag: String?, timeout: Long, unit: TimeUnit?) = true
        override fun unlock() {
            unlocks.incrementAndGet()
        }
    }
    private var standIn: StandInGattReader? = null

    @After
    fun tearDown() {
        standIn?.close()
    }

    /**
     * Keeps the reader for tearDown and opens the connection under the tag "reader".
     */
    private fun connect(reader: StandInGattReader): GattConnection {
        standIn = reader
        return GattConnection.FACTORY.invoke("reader", RuntimeEnvironment.getApplication(), reader.device, lock)
    }

    /**
     * Gathers chunks until count bytes or the source returns null at its end, copying only the
     * first length bytes of each chunk.
     */
    private fun readBytes(source: ByteSource, count: Int): ByteArray {
        val out = ByteArrayOutputStream()
        while (out.size() < count) {
            val chunk = source.read() ?: break
            out.write(chunk.copyOfRange(0, chunk.length))
        }
        return out.toByteArray()
    }

    /**
     * A view over the whole array, from offset 0 to its size.
     */
    private fun view(bytes: ByteArray) = ByteArrayView.Companion.INSTANCE.createView(bytes, 0, bytes.size)

    @Test
    fun writesAFrameAndReadsTheAnswerFromNotifications() {
        val connection = connect(StandInGattReader(StandInReader(replies = mapOf(258 to byteArrayOf(0, 7)))))
        val service = connection.services.single { it.uuid == StandInGattReader.SERVICE }
        val rx = service.characteristics.single { it.uuid == StandInGattReader.RX } as Channel
        val tx = service.characteristics.single { it.uuid == StandInGattReader.TX } as CharacteristicSource

        val answers = rx.openReader()
        val stream = tx.openStream()
        // 30 bytes of payload make a 37-byte frame: two writes of 20 and 17 bytes
        stream.write(view(StandInReader.frame(1, 258, ByteArray(30) { it.toByte() })))

        // A 30-byte payload gives a 37-byte frame, so a frame adds 7 bytes; the reply's 2-byte
        // payload makes 9, which is why 9 bytes are read.
        assertArrayEquals(StandInReader.frame(1, 258, byteArrayOf(0, 7)), readBytes(answers, 9))
        assertEquals(listOf(20, 17), standIn!!.writes)
        assertEquals(listOf(258), standIn!!.reader.received)
        assertTrue(connection.isConnected)
        stream.close()
        answers.close()
    }

    @Test
    fun readerSwitchedOffEndsReadsAndFailsWrites() {
        val connection = connect(StandInGattReader(StandInReader()))
        val service = connection.services.single()
        val answers = (service.characteristics.single { it.uuid == StandInGattReader.RX } as Channel).openReader()
        val stream = (service.characteristics.single { it.uuid == StandInGattReader.TX } as CharacteristicSource).openStream()
        // The baseline, so the check below counts only unlocks caused by the power-off.
        val unlocksBefore = unlocks.get()

        standIn!!.powerOff()

        // Once the link drops, read returns null as its end instead of blocking.
        assertNull(answers.read())
        try {
            stream.write(view(StandInReader.frame(1, 258, ByteArray(0))))
            fail("write after the link dropped")
        } catch (expected: IOException) {
        }
        assertFalse(connection.isConnected)
        // Dropping the link released the lock at least once.
        assertTrue(unlocks.get() > unlocksBefore)
    }

    /** The connection stays up past its 5-second grace after discovery while a reader holds it, and goes down when the last one closes. */
    @Test
    fun connectionClosesWhenItsLastReaderCloses() {
        val connection = connect(StandInGattReader(StandInReader()))
        val answers = (connection.services.single().characteristics.single { it.uuid == StandInGattReader.RX } as Channel).openReader()
        // Moves the clock 6 s, past the 5-second grace; the short real sleep lets the connection's
        // own thread act on the new time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        Thread.sleep(200)
        assertTrue(connection.isConnected)

        answers.close()
        val deadline = System.currentTimeMillis() + 5000
        // Polls in real time, up to 5 s, until the GATT object is closed.
        while (!standIn!!.shadowGatt!!.isClosed && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertFalse(connection.isConnected)
        assertTrue(standIn!!.shadowGatt!!.isClosed)
    }

    @Test
    fun refusedWriteFailsTheFrame() {
        // The reader refuses every write with GATT_WRITE_NOT_PERMITTED.
        val connection = connect(StandInGattReader(StandInReader(), writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED))
        val tx = connection.services.single().characteristics.single { it.uuid == StandInGattReader.TX } as CharacteristicSource
        val stream = tx.openStream()
        try {
            stream.write(view(StandInReader.frame(1, 258, ByteArray(0))))
            fail("write the reader refused")
        } catch (expected: IOException) {
            // The IOException carries the GATT failure as its cause.
            assertTrue(expected.cause is GattException)
        }
        // No write length was recorded for the refused frame.
        assertTrue(standIn!!.writes.isEmpty())
    }

    @Test
    fun failedDiscoveryClosesTheConnection() {
        // Discovery ends in GATT_FAILURE, so asking for services throws and the connection is
        // down.
        val connection = connect(StandInGattReader(StandInReader(), discoveryStatus = BluetoothGatt.GATT_FAILURE))
        try {
            connection.services
            fail("services after a failed discovery")
        } catch (expected: IOException) {
        }
        assertFalse(connection.isConnected)
    }
}
