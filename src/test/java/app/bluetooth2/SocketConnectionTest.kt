/*
 * Opens a SocketConnection over a Robolectric RFCOMM socket while a running CommandScanner guards
 * it through a ConnectionLocker, and checks both the shared-socket data path and the failure when
 * Bluetooth is off. Setup starts the scanner, records every state it reports and waits until it is
 * working; teardown stops it and the worker pool. Blocking calls run on the single pool thread
 * through await, while the test thread keeps draining the main looper so the scanner's main-thread
 * work can go on.
 */
package app.bluetooth2

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.bluetooth.CommandScanner
import app.bluetooth.ConnectionLocker
import app.bluetooth.Scanner
import app.core.ByteArrayView
import app.platform.Logger2
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.waitFor
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The SPP link to a V1 reader: one socket shared by its reader and writer, opened under the scanner's connection lock. */
@RunWith(RobolectricTestRunner::class)
class SocketConnectionTest {

    private val spp = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    private val address = "00:11:22:33:44:60"
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var scanner: CommandScanner
    private val states = CopyOnWriteArrayList<Scanner.State?>()
    private val pool = Executors.newSingleThreadExecutor()

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        scanner = Scanner.create(RuntimeEnvironment.getApplication()) as CommandScanner
        scanner.start()
        scanner.state.addListener({ states.add(it) }, Scanner.tag)
        // The scanner is working before a link is opened, as the SDK starts it first: a stopped one fails the connection lock.
        val end = System.currentTimeMillis() + 5000
        while (scanner.state.value !is Scanner.State.Working && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @After
    fun tearDown() {
        scanner.stop()
        pool.shutdownNow()
    }

    private fun <T> await(block: () -> T): T {
        val future = pool.submit<T>(block)
        val end = System.currentTimeMillis() + 5000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The loop gives up after 5 s even if the block is still running; get then waits one more
        // second and throws TimeoutException, or rethrows a failure of the block wrapped in
        // ExecutionException.
        return future.get(1, TimeUnit.SECONDS)
    }

    @Test
    fun readerAndWriterShareTheSocket() {
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(spp)
        var connected = 0
        val connection = SocketConnection(ConnectionLocker(address, scanner, Scanner.tag), "reader", socket, { connected++ }, {}, { true }, Logger2.create("test"))

        val reader = await { connection.openReader() }
        val writer = connection.openWriter()
        // The callback given fourth to the connection has run once for both opens, so the writer
        // reused the socket the reader connected instead of connecting again.
        assertEquals(1, connected)
        // Opening went through the connection lock, which moved the scanner to Connecting.
        assertTrue(states.any { it is Scanner.State.Connecting })

        shadowOf(socket).inputStreamFeeder.write(byteArrayOf(0x02, 0x10, 0x03))
        shadowOf(socket).inputStreamFeeder.flush()
        // The read runs on the pool because it blocks until bytes arrive; only the first length
        // bytes of what it returns are compared.
        val read = await { reader.read()!! }
        assertArrayEquals(byteArrayOf(0x02, 0x10, 0x03), read.copyOfRange(0, read.length))

        writer.write(ByteArrayView.Companion.INSTANCE.createView(byteArrayOf(0x02, 0x20, 0x03), 0, 3))
        val sent = ByteArray(3)
        shadowOf(socket).outputStreamSink.read(sent)
        assertArrayEquals(byteArrayOf(0x02, 0x20, 0x03), sent)

        writer.close()
        reader.close()
        // Closing both ends releases the connection lock, after which the last recorded scanner
        // state must be Working again.
        waitFor { states.last() is Scanner.State.Working }
    }

    @Test
    fun bluetoothOffFailsTheLink() {
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(spp)
        // Bluetooth goes off: the connection lock fails, so the socket is never connected.
        scanner.sendCommand(CommandScanner.Command.TurnOff)
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, without idling the main looper, until the scanner reports Disabled.
        while (scanner.state.value !is Scanner.State.Disabled && System.currentTimeMillis() < end) Thread.sleep(5)
        val connection = SocketConnection(ConnectionLocker(address, scanner, Scanner.tag), "reader", socket, {}, {}, { true }, Logger2.create("test"))
        // The failure reaches the caller when it opens the reader, or at its first read if the
        // worker failed before the reader was opened.
        try {
            // Opening and reading share one block so a failure at either step reaches the catch as
            // the cause of an ExecutionException; fail is reached only if a read returns.
            await { connection.openReader().read() }
            fail("read")
        } catch (e: java.util.concurrent.ExecutionException) {
            assertTrue(e.cause is IOException)
        }
    }
}
